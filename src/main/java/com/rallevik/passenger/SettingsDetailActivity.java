/*
 * Runs a settings screen of four swipeable pages: a profile editor for name, gender and photo, a
 * trip bill list, an agreement page and a help list of question and answer images. Page views are
 * inflated up front in initView, but their widgets are found and wired only when the pager
 * instantiates each page. Profile edits are uploaded when the user leaves the profile page or
 * closes the screen from the menu button. Network callbacks only post messages to mHandler, so the
 * shared bill list mAccountTree is changed only on the main thread, by the handler and by the bill
 * list's click listener.
 */
package com.rallevik.passenger;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.model.AccountTreeElement;
import com.rallevik.passenger.model.UserModel;
import com.rallevik.passenger.net.GetReceiptDayRequest;
import com.rallevik.passenger.net.GetReceiptMonthRequest;
import com.rallevik.passenger.net.GetReceiptRequest;
import com.rallevik.passenger.net.PostPhotoRequest;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingsDetailActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SettingsDetailActivity";
	public static final String KEY_PHOTO_PATH = "photo_path";
	public static final int GET_CARD_RESULT_WHAT = 6;
	/**
	 * Message codes handled by mHandler; each one tells the handler how to read msg.obj and
	 * msg.arg1.
	 */
	private static final int GET_RECEIPT_MONTH_RESULT_WHAT = 9;
	private static final int SHOW_REPECIT_DAY_WHAT = 10;
	private static final int SHOW_REPECIT_WHAT = 11;
	private static final int STOP_LOADING_WHAT = 13;

	private RelativeLayout setMenuIv;
	private ImageView camara, gallery, delView;
	private ImageView mPhoto;
	/**
	 * Passed as the limit to Util.bSubstring when the typed passenger name is trimmed in
	 * afterTextChanged.
	 */
	private static final int NAME_MAX_LENGTH = 8;

	/**
	 * Help group images; stays null until the help page is instantiated, and HelpAdapter reports
	 * zero groups until then.
	 */
	private List<Bitmap> helpList;
	/**
	 * questionDraw and answerDraw are parallel: answerDraw[i] is shown under the group built from
	 * questionDraw[i]. Both hold 27 entries.
	 */
	private int[] questionDraw = { R.drawable.q01, R.drawable.q02, R.drawable.q03, R.drawable.q04, R.drawable.q05,
			R.drawable.q06, R.drawable.q07, R.drawable.q08, R.drawable.q09, R.drawable.q10, R.drawable.q11,
			R.drawable.q12, R.drawable.q13, R.drawable.q14, R.drawable.q15, R.drawable.q16, R.drawable.q17,
			R.drawable.q18, R.drawable.q19, R.drawable.q20, R.drawable.q21, R.drawable.q22, R.drawable.q23,
			R.drawable.q24, R.drawable.q25, R.drawable.q26, R.drawable.q27 };
	private int[] answerDraw = { R.drawable.a01, R.drawable.a02, R.drawable.a03, R.drawable.a04, R.drawable.a05,
			R.drawable.a06, R.drawable.a07, R.drawable.a08, R.drawable.a09, R.drawable.a10, R.drawable.a11,
			R.drawable.a12, R.drawable.a13, R.drawable.a14, R.drawable.a15, R.drawable.a16, R.drawable.a17,
			R.drawable.a18, R.drawable.a19, R.drawable.a20, R.drawable.a21, R.drawable.a22, R.drawable.a23,
			R.drawable.a24, R.drawable.a25, R.drawable.a26, R.drawable.a27 };
	/**
	 * One slot per help group, sized from helpList. A slot stays null until its group is first
	 * clicked, then holds the one decoded answer bitmap.
	 */
	private ArrayList<Bitmap>[] childList;
	private static final String SEX_MAN = "男";
	private static final String SEX_WOMEN = "女";
	/**
	 * Baseline name and sex read from the stored user when the profile page is instantiated;
	 * setUserInfo compares the current fields against them and uploads nothing while either is
	 * still null.
	 */
	private String passName;
	private String sex;

	/**
	 * Page indexes must match the order in which initView adds the page views and the order of the
	 * dot images in bottomView.
	 */
	public static final String CURRENT_PAGE_KEY = "page";
	public static final int CURRENT_PAGE_SET_PHOTO = 0;
	public static final int CURRENT_PAGE_SET_BILL = 1;
	public static final int CURRENT_PAGE_SET_PROTOCOL = 2;
	public static final int CURRENT_PAGE_SET_HELP = 3;
	/**
	 * Holds the previously shown page until onPageSelected overwrites it at the end, so the
	 * listener can close analytics and save edits for the page being left.
	 */
	private int mCurrentPage;
	private ArrayList<View> mPageViews;
	private LayoutInflater mInflater;
	private ViewPager mViewPager;
	private ViewGroup bottomView;
	private EditText mPassengerName;
	private TextView genderTv;

	private ListView billList;
	private BaseAdapter mAccountAdapter;
	/**
	 * Flat list of a tree: level 0 rows are months, level 1 rows are days and level 2 rows are
	 * single receipts. A row's children sit directly after it in the list.
	 */
	private ArrayList<AccountTreeElement> mAccountTree = new ArrayList<AccountTreeElement>();

	private ExpandableListView helpExlist;
	private BaseExpandableListAdapter mHelpAdapter;

	/**
	 * Request codes for startActivityForResult; SET_PHOTO marks the crop step that follows a
	 * camera or gallery pick.
	 */
	public static final int SET_PHOTO = 3;
	public static final int PREVIEW_PHOTO = 4;
	public static final int SET_PIC = 5;
	public static final int SELECT_PIC_BY_TAKE_PHOTO = 1;
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
	/**
	 * For the camera, the file the camera is told to write; for the gallery, the URI returned by
	 * the picker. doPhoto hands it to the crop step.
	 */
	private Uri photoUri;
	/**
	 * Non-null only after the user set a new photo; while it is non-null, setUserInfo uploads even
	 * when the name and sex are unchanged.
	 */
	private Bitmap photoBm;

	private String picPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_detail);
		// initView must run first so mAccountAdapter and the page views exist before the month
		// result reaches the handler.
		initView();

		// 获取打车账单显示默认界面
		new GetReceiptMonthRequest(new GetReceiptMonthRequest.GetReceiptMonthRequestInterface() {
			@Override
			public void onGetReceiptMonthResult(boolean flag, ArrayList<AccountTreeElement> result) {
				// A failed request or a null result leaves the bill list empty.
				if (flag && result != null) {
					Message msgObj = mHandler.obtainMessage(GET_RECEIPT_MONTH_RESULT_WHAT);
					msgObj.obj = result;
					msgObj.sendToTarget();
				}
			}
		}, application.getUserId_2()).start();
	}

	private void initView() {
		mHelpAdapter = new HelpAdapter();
		mAccountAdapter = new AccountAdapter();

		// With no extra the screen opens on the profile page.
		mCurrentPage = getIntent().getIntExtra(CURRENT_PAGE_KEY, CURRENT_PAGE_SET_PHOTO);

		setMenuIv = (RelativeLayout) findViewById(R.id.iv_settings_menu);
		setMenuIv.setOnClickListener(this);

		mInflater = getLayoutInflater();
		mPageViews = new ArrayList<View>();
		// Adding order sets the page index: profile 0, bill 1, agreement 2, help 3.
		mPageViews.add(mInflater.inflate(R.layout.lay_set_photo, null));
		mPageViews.add(mInflater.inflate(R.layout.lay_set_bill, null));
		mPageViews.add(mInflater.inflate(R.layout.lay_set_protocol, null));
		mPageViews.add(mInflater.inflate(R.layout.lay_set_help, null));

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// setCurrentItem runs before the listener is registered, so the first page shown starts no
		// analytics, saves nothing and does not touch bottomView, which is assigned only further
		// down.
		mViewPager.setAdapter(new MyPagerAdapter(mPageViews));
		mViewPager.setCurrentItem(mCurrentPage);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int select) {
				// 友盟统计埋点
				switch (select) {
					case CURRENT_PAGE_SET_PHOTO:
						MobclickAgent.onPageStart("24"); // 统计页面
						MobclickAgent.onResume(SettingsDetailActivity.this);
						break;
					case CURRENT_PAGE_SET_BILL:
						MobclickAgent.onPageStart("29"); // 统计页面
						MobclickAgent.onResume(SettingsDetailActivity.this);
						break;
					case CURRENT_PAGE_SET_PROTOCOL:
						MobclickAgent.onPageStart("30"); // 统计页面
						MobclickAgent.onResume(SettingsDetailActivity.this);
						break;
					case CURRENT_PAGE_SET_HELP:
						MobclickAgent.onPageStart("31"); // 统计页面
						MobclickAgent.onResume(SettingsDetailActivity.this);
						break;
					default:
						break;
				}

				switch (mCurrentPage) {
					case CURRENT_PAGE_SET_PHOTO:
						MobclickAgent.onPageEnd("24");
						MobclickAgent.onPause(SettingsDetailActivity.this);
						break;
					case CURRENT_PAGE_SET_BILL:
						MobclickAgent.onPageEnd("29");
						MobclickAgent.onPause(SettingsDetailActivity.this);
						break;
					case CURRENT_PAGE_SET_PROTOCOL:
						MobclickAgent.onPageEnd("30");
						MobclickAgent.onPause(SettingsDetailActivity.this);
						break;
					case CURRENT_PAGE_SET_HELP:
						MobclickAgent.onPageEnd("31");
						MobclickAgent.onPause(SettingsDetailActivity.this);
						break;
					default:
						break;
				}

				((ImageView) bottomView.getChildAt(select)).setImageResource(R.drawable.set_dot_80);
				((ImageView) bottomView.getChildAt(mCurrentPage)).setImageResource(R.drawable.set_dot_30);
				// Leaving the profile page counts as confirming its edits, so they are uploaded
				// here.
				if (mCurrentPage == CURRENT_PAGE_SET_PHOTO) {
					setUserInfo();
				}
				mCurrentPage = select;
			}
		});
		bottomView = (ViewGroup) findViewById(R.id.lay_bottom_viewpager_group);
		((ImageView) bottomView.getChildAt(mCurrentPage)).setImageResource(R.drawable.set_dot_80);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_set_photo_gender:
				// Toggles between the two values; any text other than SEX_MAN becomes SEX_MAN.
				String _sex = SEX_MAN.equals(genderTv.getText().toString()) ? SEX_WOMEN : SEX_MAN;
				genderTv.setText(_sex);
				break;
			case R.id.iv_settings_menu:
				MyLog.d(TAG, "iv_settings_menu");
				// Closing from the profile page saves first, so setUserInfo can set the activity
				// result before finish returns to the caller.
				if (mCurrentPage == CURRENT_PAGE_SET_PHOTO) {
					setUserInfo();
				}

				finish();
				break;
			case R.id.iv_set_photo_camara:
				// These analytics pages end in onActivityResult only when the camera or gallery
				// returns RESULT_OK.
				MobclickAgent.onPageStart("26"); // 统计页面
				MobclickAgent.onResume(this);
				takePhoto();
				break;
			case R.id.iv_set_photo_gallery:
				MobclickAgent.onPageStart("25"); // 统计页面
				MobclickAgent.onResume(this);
				pickPhoto();
				break;
			case R.id.iv_setting_del:
				// Clearing the text fires afterTextChanged, which then hides the delete icon.
				mPassengerName.setText("");
				break;
		}
	}

	/**
	 * Uploads only when the baseline has been loaded and something changed. Example: baseline name
	 * "A", field "A", same sex and no new photo sends nothing; changing the name to "B" sends "B"
	 * with photoBm, which may be null. On success the returned model replaces the stored user.
	 */
	private void setUserInfo() {
		String currentPassName = mPassengerName.getText().toString();
		String currentSex = genderTv.getText().toString();
		if (passName != null && sex != null
				&& (photoBm != null || !passName.equals(currentPassName) || !sex.equals(currentSex))) {
			new PostPhotoRequest(new PostPhotoRequest.PostPhotoRequestInterface() {
				@Override
				public void onPostPhotoResult(boolean flag, UserModel model) {
					if (flag) {
						MyLog.d(TAG, "post user info success");
						// 保存本地
						application.setUser(model);
					}
				}
			}, application.getUserId_2(), currentPassName, application.getDpi(), currentSex, photoBm).start();

			// This is set when the request starts, not when it succeeds, so the caller sees
			// UPDATE_USER_INFO even if the upload later fails.
			setResult(MainActivity.UPDATE_USER_INFO);
		}
	}

	/**
	 * Decodes the answer image only when its group is first opened. notifyDataSetChanged must come
	 * before expandGroup so the adapter already reports one child; collapsing the rest leaves this
	 * group as the only one open.
	 */
	private void addChildHelp(int groupPosition) {
		ArrayList<Bitmap> child = new ArrayList<Bitmap>();
		Bitmap decodeResource = BitmapFactory.decodeResource(getResources(), answerDraw[groupPosition]);
		child.add(decodeResource);

		childList[groupPosition] = child;
		mHelpAdapter.notifyDataSetChanged();
		helpExlist.expandGroup(groupPosition);
		collapseOtherAllGroup(groupPosition);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, gallery or crop screen returns another result code and leaves the
		// photo as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case SELECT_PIC_BY_TAKE_PHOTO:
					MobclickAgent.onPageEnd("26");
					MobclickAgent.onPause(this);
					// Both pick paths go through doPhoto to the crop screen, whose answer comes
					// back as SET_PHOTO.
					doPhoto(requestCode, data);
					break;
				case SELECT_PIC_BY_PICK_PHOTO:
					MobclickAgent.onPageEnd("25");
					MobclickAgent.onPause(this);
					doPhoto(requestCode, data);
					break;
				case SET_PHOTO:
					// setPicToView reads the extras of the intent, so a null intent is skipped.
					if (data != null) {
						setPicToView(data);
					}
					break;
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created during field setup on the main thread, so its messages run on the main thread and
	 * all changes to mAccountTree happen there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GET_RECEIPT_MONTH_RESULT_WHAT:
					// The month list replaces the whole tree, dropping any rows that were loaded
					// before.
					mAccountTree = (ArrayList<AccountTreeElement>) msg.obj;

					Calendar cal = Calendar.getInstance();
					// Calendar.MONTH counts from 0, so March gives 2 + 1 = 3. Only the month is
					// compared, not the year, and the first matching row wins.
					int month = cal.get(Calendar.MONTH) + 1;

					int count = mAccountTree.size();
					int position = 0;
					AccountTreeElement element = null;
					for (int i = 0; i < count; i++) {
						AccountTreeElement e = mAccountTree.get(i);
						if (month == Integer.valueOf(e.getMonth())) {
							e.setExpanded(true);
							element = e;
							position = i;
							break;
						}
					}

					mAccountAdapter.notifyDataSetChanged();

					// The current month is opened by fetching its days; position is the row after
					// which they will be inserted.
					if (element != null) {
						sendGetReceiptDayRequest(element, position);
					}
					break;
				case SHOW_REPECIT_DAY_WHAT:
					// Children go straight after their parent. Example: a month at row 2 gets its
					// days at rows 3, 4 and onward, pushing later months down.
					mAccountTree.addAll(msg.arg1 + 1, (ArrayList<AccountTreeElement>) msg.obj);
					mAccountAdapter.notifyDataSetChanged();
					break;
				case SHOW_REPECIT_WHAT:
					mAccountTree.addAll(msg.arg1 + 1, (ArrayList<AccountTreeElement>) msg.obj);
					mAccountAdapter.notifyDataSetChanged();
					break;
				// Sent after every day request, successful or not.
				case STOP_LOADING_WHAT:
					stopLoadingDialog();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 获取指定月份的每日打车账单
	 */
	private void sendGetReceiptDayRequest(AccountTreeElement element, final int position) {
		// The loading dialog is stopped whatever the result; on success the parent's row index
		// travels in arg1 so the handler knows where to insert.
		new GetReceiptDayRequest(new GetReceiptDayRequest.GetReceiptDayRequestInterface() {
			@Override
			public void onGetReceiptDayResult(boolean flag, ArrayList<AccountTreeElement> result) {
				mHandler.sendEmptyMessage(STOP_LOADING_WHAT);
				if (flag && result != null) {
					Message msgObj = mHandler.obtainMessage(SHOW_REPECIT_DAY_WHAT);
					msgObj.obj = result;
					msgObj.arg1 = position;
					msgObj.sendToTarget();
				}
			}

		}, application.getUserId_2(), element.getYear(), element.getMonth()).start();
	}

	/*
	 * 从相机获取
	 */
	private void takePhoto() {
		// The camera path needs mounted external storage; otherwise only a toast is shown.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/shunfengpin/passenger/photo/");
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			// 保存图片为头像，在输出路径处填写文件名，在该次拍照结束后会自动创建文件，如果文件名存在，则覆盖原文件
			photoUri = Uri.fromFile(new File(fileDir, "PassHeadPhoto.jpg"));
			// 按照指定路径保存照片
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, SELECT_PIC_BY_TAKE_PHOTO);
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * 从相册获取
	 */
	private void pickPhoto() {
		Intent intent = new Intent();
		// The gallery's choice comes back as data.getData(), which doPhoto reads.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
	}

	/**
	 * On the camera path photoUri still holds the file set in takePhoto; on the gallery path it is
	 * replaced by the returned URI, and a null intent or URI stops with a toast before cropping.
	 */
	private void doPhoto(int requestCode, Intent data) {
		if (requestCode == SELECT_PIC_BY_PICK_PHOTO) // 从相册取图片，有些手机有异常情况，请注意
		{
			if (data == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
			photoUri = data.getData();
			if (photoUri == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
		}
		startPhotoZoom(photoUri);
	}

	/**
	 * Asks a crop screen for a square 150 by 150 image returned inline under "data". If no screen
	 * handles the action, startActivityForResult throws and the catch branch decodes the full
	 * image from the URI, scales it and shows it at once.
	 */
	private void startPhotoZoom(Uri uri) {
		// 调用系统自带的图片裁剪功能
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");// crop=true 有这句才能出来最后的截取框
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		try {
			startActivityForResult(intent, SET_PHOTO);
		} catch (Exception e) {
			ContentResolver cr = getContentResolver();
			Bitmap photobitmap = null;
			try {
				InputStream in = cr.openInputStream(uri);
				photobitmap = BitmapFactory.decodeStream(in);
				in.close();
				photobitmap = scaleImg(photobitmap, application.getDpi());
				mPhoto.setImageBitmap(photobitmap);

				// Storing the bitmap marks the photo as changed, so the next setUserInfo uploads
				// it.
				photoBm = photobitmap;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Reads the cropped bitmap, scales it to the size for the screen resolution and stores it as
	 * the photo to upload.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		// A crop app may answer without the inline bitmap; the photo then stays as it was.
		if (extras != null && extras.getParcelable("data") != null) {
			Bitmap photo = extras.getParcelable("data");
			photo = scaleImg(photo, application.getDpi());
			mPhoto.setImageBitmap(photo);

			photoBm = photo;
		}
	}

	/**
	 * Picks a square target side from the resolution string: 500 for "720x1280" and "800x1280",
	 * 750 for "1080x1920", 350 otherwise. Width and height scale separately, so the output is
	 * always square. Example: a 150x150 crop on "1080x1920" scales by 5.0 to 750x750; a 300x200
	 * image on another screen scales by about 1.17 and 1.75 and is stretched to 350x350.
	 */
	private Bitmap scaleImg(Bitmap bm, String dip) {
		int width = bm.getWidth();
		int height = bm.getHeight();

		int newHeight = 0;
		int newWidth = 0;
		if (dip.equals("720x1280")) {
			newWidth = 500;
			newHeight = 500;
		} else if (dip.equals("800x1280")) {
			newWidth = 500;
			newHeight = 500;
		} else if (dip.equals("1080x1920")) {
			newWidth = 750;
			newHeight = 750;
		} else {
			newWidth = 350;
			newHeight = 350;
		}

		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;

		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

		return newbm;
	}

	/**
	 * Groups show question bitmaps and children show answer bitmaps. Every call builds a fresh
	 * ImageView and ignores convertView.
	 */
	private class HelpAdapter extends BaseExpandableListAdapter {

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ImageView imageView = new ImageView(SettingsDetailActivity.this);
			imageView.setImageBitmap((Bitmap) getChild(groupPosition, childPosition));

			return imageView;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Zero children until addChildHelp fills the slot, so an unopened group has nothing to
			// expand.
			return childList[groupPosition] != null ? childList[groupPosition].size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(SettingsDetailActivity.this);
			imageView.setImageBitmap(helpList.get(groupPosition));

			return imageView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public int getGroupCount() {
			return helpList != null ? helpList.size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return helpList != null ? helpList.get(groupPosition) : null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childList[groupPosition] != null ? childList[groupPosition].get(childPosition) : null;
		}
	}

	/**
	 * Draws each row of mAccountTree by its level. getItem returns null, so the click listener
	 * reads mAccountTree directly by position.
	 */
	public class AccountAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAccountTree.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			AccountTreeElement element = mAccountTree.get(position);
			int level = element.getLevel();

			if (level == 0) {
				// monthview
				view = getLayoutInflater().inflate(R.layout.lay_bill_month_item, null);

				TextView tv_month = (TextView) view.findViewById(R.id.tv_bill_month_date);
				// Month rows show year and month joined by a dash, with the month total passed
				// through Util.round to two places.
				tv_month.setText(element.getYear() + "-" + element.getMonth());

				TextView tv_monthtotalprice = (TextView) view.findViewById(R.id.tv_bill_month_count);

				tv_monthtotalprice.setText(String.valueOf(Util.round(element.getMoney(), 2)));

			} else if (level == 1) {
				// dayview
				view = getLayoutInflater().inflate(R.layout.lay_bill_day_item, null);

				TextView tv_day = (TextView) view.findViewById(R.id.tv_bill_day_date);
				tv_day.setText(element.getDay());

				TextView tv_daytotalprice = (TextView) view.findViewById(R.id.tv_bill_day_count);
				tv_daytotalprice.setText(String.valueOf(Util.round(element.getMoney(), 2)));
			} else if (level == 2) {
				// hourview
				view = getLayoutInflater().inflate(R.layout.lay_bill_hour_item, null);

				TextView tv_hour = (TextView) view.findViewById(R.id.tv_bill_hour);
				// Receipt rows show the receipt time as hours and minutes.
				tv_hour.setText(Util.timeFormat(element.getReceiptData(), "HH:mm"));

				TextView tv_hourtotalprice = (TextView) view.findViewById(R.id.tv_bill_hour_count);
				tv_hourtotalprice.setText(String.valueOf(Util.round(element.getMoney(), 2)));

			}

			return view;
		}
	}

	/**
	 * Pages are the views inflated in initView; instantiateItem returns the view itself, so
	 * isViewFromObject compares by identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * 从当前container中删除指定位置（position）的View
		 * */
		@Override
		public void destroyItem(View view, int position, Object arg2) {
			((ViewPager) view).removeView(mPageViews.get(position));
		}

		/**
		 * 做了两件事，第一：将当前视图添加到container中，第二：返回当前View
		 */
		@Override
		public Object instantiateItem(View view, int position) {
			// Widgets are found and wired here, not in initView, so fields such as mPassengerName,
			// genderTv and billList stay null until the pager instantiates their page.
			View convertView = mListViews.get(position);
			switch (position) {
				case CURRENT_PAGE_SET_PHOTO:
					camara = (ImageView) convertView.findViewById(R.id.iv_set_photo_camara);
					gallery = (ImageView) convertView.findViewById(R.id.iv_set_photo_gallery);
					mPhoto = (ImageView) convertView.findViewById(R.id.iv_set_photo_photo);
					delView = (ImageView) convertView.findViewById(R.id.iv_setting_del);

					camara.setOnClickListener(SettingsDetailActivity.this);
					gallery.setOnClickListener(SettingsDetailActivity.this);
					delView.setOnClickListener(SettingsDetailActivity.this);
					mPassengerName = (EditText) convertView.findViewById(R.id.et_set_photo_name);
					mPassengerName.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable edit) {
							String text = edit.toString();
							// Filters the text and then trims it; replace runs only when the
							// result differs, because replace fires afterTextChanged again and the
							// second pass, finding equal text, ends the loop.
							String filtered = Util.stringFilter(text);
							String cut = Util.bSubstring(filtered, NAME_MAX_LENGTH);
							if (!edit.toString().equals(cut)) {
								edit.replace(0, edit.length(), cut);
							}

							// The delete icon shows only while the name field has text.
							if (edit.length() > 0) {
								delView.setVisibility(View.VISIBLE);
							} else {
								delView.setVisibility(View.INVISIBLE);
							}
						}
					});
					genderTv = (TextView) convertView.findViewById(R.id.tv_set_photo_gender);
					genderTv.setOnClickListener(SettingsDetailActivity.this);

					// Fills the fields from the stored user and records the same values as the
					// baseline for setUserInfo.
					UserModel user = application.getUser_2();
					passName = user.getName();
					mPassengerName.setText(passName);
					mPhoto.setImageBitmap(user.getPhoto());

					sex = user.getSex();
					genderTv.setText(sex);
					break;

				case CURRENT_PAGE_SET_BILL:
					billList = (ListView) convertView.findViewById(R.id.lv_set_bill_list);
					billList.setAdapter(mAccountAdapter);
					billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							// A collapsed month fetches its days, a collapsed day fetches its
							// receipts, a receipt opens its detail, and an expanded row collapses.
							// Rows are marked expanded at once, before their request returns.
							AccountTreeElement element = mAccountTree.get(position);

							if ((!element.isExpanded()) && (element.getLevel() == 0)) {
								element.setExpanded(true);
								sendGetReceiptDayRequest(element, position);
								return;
							}

							if ((!element.isExpanded()) && (element.getLevel() == 1)) {
								element.setExpanded(true);

								// 获取打车账单
								new GetReceiptRequest(new GetReceiptRequest.GetReceiptRequestInterface() {
									@Override
									public void onGetReceiptResult(boolean flag, ArrayList<AccountTreeElement> result) {
										if (flag) {
											Message msgObj = mHandler.obtainMessage(SHOW_REPECIT_WHAT);
											msgObj.arg1 = position;
											msgObj.obj = result;
											msgObj.sendToTarget();
										}
									}

								}, application.getUserId_2(), element.getYear(), element.getMonth(), element.getDay())
										.start();
								return;
							}

							// 如果点击的是小时，则直接显示详细信息
							if ((!element.isExpanded()) && (element.getLevel() == 2)) {
								Intent intent = new Intent();
								// The detail screen gets the receipt id under the "receiptid"
								// extra; receipt rows are never marked expanded, so every tap
								// opens it.
								intent.putExtra("receiptid", element.getReceiptId());
								intent.setClass(SettingsDetailActivity.this, BillInfoActivity.class);

								startActivity(intent);
								return;
							}

							// 以下是关闭报表前先删除子节点，自动折叠报表
							if (element.isExpanded()) {
								element.setExpanded(false);
								AccountTreeElement accountTreeElement = mAccountTree.get(position);
								ArrayList<AccountTreeElement> temp = new ArrayList<AccountTreeElement>();
								// Removes the following rows while they are deeper than the
								// clicked row, stopping at the first row of equal or lower level.
								// Example: in [month, day, receipt, receipt, day], tapping the day
								// at row 1 removes rows 2 and 3 and stops at row 4.
								for (int i = position + 1; i < mAccountTree.size(); i++) {
									if (accountTreeElement.getLevel() < mAccountTree.get(i).getLevel()) {
										temp.add(mAccountTree.get(i));
									} else {
										break;
									}
								}
								mAccountTree.removeAll(temp);

								mAccountAdapter.notifyDataSetChanged();
								return;
							}

						}
					});
					break;
				case CURRENT_PAGE_SET_PROTOCOL:

					break;
				case CURRENT_PAGE_SET_HELP:
					// All 27 question images are decoded when the help page is instantiated, and
					// childList is sized to match.
					List<Bitmap> questionList = new ArrayList<Bitmap>();
					for (int i = 0; i < questionDraw.length; i++) {
						questionList.add(BitmapFactory.decodeResource(getResources(), questionDraw[i]));
					}
					helpList = questionList;

					childList = new ArrayList[helpList.size()];

					helpExlist = (ExpandableListView) convertView.findViewById(R.id.exlist_set_help);
					helpExlist.setAdapter(mHelpAdapter);
					helpExlist.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
						@Override
						public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
							// Returning true consumes the click, so the list's own toggling does
							// not run: the first click loads and opens the answer, later clicks
							// toggle through setELVGroup.
							if (childList[groupPosition] == null) {
								addChildHelp(groupPosition);
							} else {
								setELVGroup(parent, groupPosition);
							}

							return true;
						}
					});
					break;
			}

			View _view = convertView;
			((ViewPager) view).addView(_view);

			return _view;
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}

	/**
	 * Toggles the group; opening it also closes every other group, so at most one answer is shown.
	 */
	private void setELVGroup(ExpandableListView parent, int groupPosition) {
		if (parent.isGroupExpanded(groupPosition)) {
			parent.collapseGroup(groupPosition);
		} else {
			parent.expandGroup(groupPosition);
			collapseOtherAllGroup(groupPosition);
		}
	}

	private void collapseOtherAllGroup(int groupPosition) {
		// Collapses each expanded group except the given one.
		for (int i = 0; i < mHelpAdapter.getGroupCount(); i++) {
			if (helpExlist.isGroupExpanded(i) && i != groupPosition) {
				helpExlist.collapseGroup(i);
			}
		}
	}
}

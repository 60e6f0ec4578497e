package com.baidu.mapapi.search;

/**
 * Stand-in for the Baidu map SDK's MKSuggestionResult: exists only as a parameter type of MKSearchListener;
 * the stand-in MKSearch never makes one.
 */
public class MKSuggestionResult {
}

/*
 * Holds three string constants that serve as statistics type keys, one per view kind.
 */
package com.jallemex.xuegao.constant;

public class StatisticsType {
	public static final String SEARCHS_VIEW = "searchs_view";
	public static final String MORES_VIEW = "mores_view";
	public static final String ANSWERS_VIEW = "answers_view";
}

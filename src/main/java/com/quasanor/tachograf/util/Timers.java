/*
 * Holds string keys shared across the app. As interface fields they are implicitly public static
 * final, so any class can read them, or implement the interface to use them without qualification.
 * Every value here is distinct from the others.
 */
package com.quasanor.tachograf.util;

public interface Timers {

	String ELAPSED_TIME = "ELAPSED_TIME";
	String LAST_WEEK_NUMBER = "LAST_WEEK_NUMBER";
	String TOTAL_TIME = "TOTAL_TIME";

	String TOGGLE_24 = "TOGGLE_24";
	String TOGGLE_45 = "TOGGLE_45";

	String MIN_SPEED = "MIN_SPEED";

	@SuppressWarnings("SpellCheckingInspection")
	String FIRST_ROUND_10 = "FIRST_ROUND_10";
	String SECOND_ROUND_10 = "SECOND_ROUND_10";
	String THIRD_ROUND_10 = "THIRD_ROUND_10";
	String FOURTH_ROUND_10 = "FOURTH_ROUND_10";

	String FIRST_PAIR = "FIRST_PAIR";
	String SECOND_PAIR = "SECOND_PAIR";
	String THIRD_PAIR = "THIRD_PAIR";


	String NOTIFICATION_TICK = "NOTIFICATION_TICK";
	String ACTIVE_COUNT = "ACTIVE_COUNT";
	String IS_ACTIVE = "IS_ACTIVE";
	String REST_TIMERS_COUNT = "REST_TIMERS_COUNT";

	String TIME_LAST_WEEK = "TIME_LAST_WEEK";
	String TIME_CURRENT_WEEK = "TIME_CURRENT_WEEK";

	String IS_WARNING_PLAYED = "IS_WARNING_PLAYED";

	String START_TIME = "START_TIME";

	String WEEK_RESET_TIME = "WEEK_RESET_TIME";
	String IS_WT_ACTIVE = "IS_WT_ACTIVE";
	String STOPS_COUNT = "STOPS_COUNT";

	String TICK = "TICK";
	String IS_BUTTON_ANIMATION_RUNNING = "IS_BUTTON_ANIMATION_RUNNING";
	String IS_BUTTON_ANIMATION_CANCELLED = "IS_BUTTON_ANIMATION_CANCELLED";

	String DRIVE_TIMER_STATE = "DRIVE_TIMER_STATE";

	String TIME_RESET = "TIME_RESET";

	/**
	 * TIME9_MODE and TIME_9_MODE are separate keys whose values differ only by an underscore, so
	 * swapping them reads a different entry.
	 */
	String TIME9_MODE = "TIME9_MODE";
	String TIME_9_MODE = "TIME_9_MODE";
	String TIME11_MODE = "TIME11_MODE";
	String TIME13_MODE = "TIME13_MODE";
	String TIME15_MODE = "TIME15_MODE";
	String TIME24_MODE = "TIME24_MODE";
	String TIME45_MODE = "TIME45_MODE";
	String TIME30_MODE = "TIME30_MODE";
	String TIME13_MODE_ONLY = "TIME13_MODE_ONLY";

	/**
	 * The warning and alert sets cover the same eight numbers: 11, 13, 15, 24, 45, 144, 21 and 9.
	 * The mode set above differs, with 30 and without 144 or 21.
	 */
	String TIME11_WARNING = "TIME11_WARNING";
	String TIME13_WARNING = "TIME13_WARNING";
	String TIME15_WARNING = "TIME15_WARNING";
	String TIME24_WARNING = "TIME24_WARNING";
	String TIME45_WARNING = "TIME45_WARNING";
	String TIME144_WARNING = "TIME144_WARNING";
	String TIME21_WARNING = "TIME21_WARNING";
	String TIME9_WARNING = "TIME9_WARNING";

	String TIME11_ALERT = "TIME11_ALERT";
	String TIME13_ALERT = "TIME13_ALERT";
	String TIME15_ALERT = "TIME15_ALERT";
	String TIME24_ALERT = "TIME24_ALERT";
	String TIME45_ALERT = "TIME45_ALERT";
	String TIME144_ALERT = "TIME144_ALERT";
	String TIME21_ALERT = "TIME21_ALERT";
	String TIME9_ALERT = "TIME9_ALERT";

	String DRIVE_MODE = "DRIVE_MODE";
	String WEEK_TIMERS = "WEEK_TIMERS";

	String IS_CUSTOM_PAUSE = "IS_CUSTOM_PAUSE";
	String IS_PAUSED = "IS_PAUSED";
	String IS_ALARM_ACTIVE = "IS_ALARM_ACTIVE";
	String DRIVE_CARD_UPDATE = "DRIVE_CARD_UPDATE";
	String CALENDAR = "CALENDAR";
	String CALENDAR_SYNC = "CALENDAR_SYNC";
	String CALENDAR_SECOND_MODE = "CALENDAR_SECOND_MODE";
	/**
	 * From here on several values are short codes that differ from their names; for example,
	 * DRIVE_TIME is "DT". Lookups must use the constant, not its name written as text.
	 */
	String WORKING_TIME_SYNC = "WT_SYNC";
	String DRIVE_TIME = "DT";
	String WORKING_TIME = "WT";
	String WORKING_TIME_21 = "WT21";
	String SHORT_BREAK = "SB";
	String DAILY_BREAK = "DB";
	String DAILY_BREAK_9 = "DB9";
	String WEEK_BREAK = "WB";
	String INTER_WEEK_BREAK = "IWT";
	String TACHOSHIM = "TS";
	String DAILY_BREAK_SYNC = "DB_SYNC";
	String DRIVER_CARD = "DC";
	String BUTTON_DB_ANIMATE = "BUTTON_DB_ANIMATE";
	String BUTTON_WB_ANIMATE = "BUTTON_WB_ANIMATE";
	String IS_WARNING5_PLAYED = "IS_WARNING5_PLAYED";
	String IS_WARNING30_PLAYED = "IS_WARNING30_PLAYED";
	String IS_SCREEN_LOCKED = "IS_SCREEN_LOCKED";
	String IS_ALERT_PLAYED = "IS_ALERT_PLAYED";
	/**
	 * public is redundant in an interface; this field is public static final like the rest.
	 */
	public String IS_APP_FOREGROUND = "IS_APP_FOREGROUND";
}

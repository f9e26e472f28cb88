/*
 * Static helpers that convert between epoch milliseconds, Unix seconds, formatted strings and Date
 * objects, and that find the first and last millisecond of a day or month. All calendar work uses
 * Calendar.getInstance and Date getters, so results follow the device's default time zone. Each
 * call builds its own SimpleDateFormat instead of sharing one. DateFormatCode limits format
 * arguments to the constants below, but with SOURCE retention it is only a lint check, and any
 * string still compiles.
 */
package com.ixnedor.wisdomsite_helmet_setting.utils;

import android.annotation.SuppressLint;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * DESCRIPTION: 有关Time的转换
 */
public class TUtils {

    /******************************  注意时间类型、时间戳使用说明  *******************************/
    // 时间类型：Date，String，Long均代表一个确定的时间。
    // getTime()返回的是自1970年1月1日0时0分0秒起至此Date的时间之间经过的毫秒数，也即Date对应的时间戳。
    // 而一天内的时、分、秒则定位的是Date对象具体的时、分、秒。
    // 经过parseTimeToString函数可将时间戳转为一个日期格式类型（如yyyy-MM-dd HH:mm:ss）

    @StringDef(value = {
            DATE_FORMAT_ALL,
            DATE_FORMAT_ALL_OTHER,
            DATE_FORMAT_ALL_OTHER2,
            DATE_FORMAT_MONTH,
            DATE_FORMAT_DATE,
            DATE_FORMAT_TIME_SEC,
            DATE_FORMAT_TIME,
            DATE_FORMAT_DAY,
            CHINESE_DATE_FORMAT_ALL,
            CHINESE_DATE_FORMAT_SEC,
            CHINESE_DATE_FORMAT_DATE,
            CHINESE_DATE_FORMAT_TIME,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DateFormatCode {
    }

    //数据格式具体参数
    //小时是24进制，分钟是60进制，比如上午十点一分那么本地时间就是10:01
    public static final String DATE_FORMAT_ALL = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_ALL_OTHER = "yyyy/MM/dd HH:mm:ss";
    public static final String DATE_FORMAT_ALL_OTHER2 = "yyyy-MM-dd_HH-mm-ss";
    public static final String DATE_FORMAT_MONTH = "yyyy-MM";
    public static final String DATE_FORMAT_DATE = "yyyy-MM-dd";
    public static final String DATE_FORMAT_TIME_SEC = "HH:mm";
    public static final String DATE_FORMAT_TIME = "HH:mm:ss";
    public static final String DATE_FORMAT_DAY = "dd";

    public static final String CHINESE_DATE_FORMAT_ALL = "yyyy年MM月dd日 HH时mm分ss秒";
    public static final String CHINESE_DATE_FORMAT_SEC = "yyyy年MM月dd日 HH时mm分";
    public static final String CHINESE_DATE_FORMAT_DATE = "yyyy年MM月dd日";
    public static final String CHINESE_DATE_FORMAT_TIME = "HH时mm分ss秒";

    /**
     * Formats in the default time zone and locale; for example, DATE_FORMAT_DATE yields only the
     * year, month and day of millsTime.
     */
    public static String parseTimeToString(long millsTime, @DateFormatCode String format) {
        SimpleDateFormat sda = new SimpleDateFormat(format);
        return sda.format(new Date(millsTime));
    }

    /**
     * Integer division drops the milliseconds, so 1999 ms gives 1 second. The int result covers
     * only values up to 2147483647 seconds.
     */
    public static int parseTimeToUnix(long millsTime) {
        return (int) (millsTime / 1000);
    }

    public static long parseUnixToTime(int seconds) {
        // Widening to long before multiplying keeps large second counts from wrapping, e.g.
        // 2000000000 seconds gives 2000000000000 ms.
        return ((long) seconds) * 1000;
    }

    /**
     * 注意, 因为SimpleDateFormat不是线程安全的对象, 所以不要定义为静态变量
     *
     * @param timeStr    被转换为Date的timeStr
     * @param dataFormat Date字符串的格式
     * @return 从参数timeStr和dataFormat转换的Date的时间戳
     */
    @SuppressLint("SimpleDateFormat")
    public static long parseTimeStrToTime(String timeStr, @DateFormatCode String dataFormat) {
        // Stays 0 for null or empty input and when both parse attempts fail, so 0 means no valid
        // time was read.
        long dataTime = 0;
        if (timeStr != null && !timeStr.isEmpty()) {
            // Slashes become dashes first, so a slash-separated string can parse with dash formats
            // such as DATE_FORMAT_ALL; the fallback below reads the string as given.
            String givenStr = timeStr;
            if (timeStr.contains("/"))
                timeStr = timeStr.replace('/', '-');
            SimpleDateFormat sda = new SimpleDateFormat(dataFormat);
            try {
                // 转换提示字符串中的日期和时间
                Date date = sda.parse(timeStr);
                dataTime = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                try {
                    // When the given format fails, a second attempt with DATE_FORMAT_ALL_OTHER
                    // runs on the string as given, slashes included.
                    sda = new SimpleDateFormat(DATE_FORMAT_ALL_OTHER);
                    // 转换提示字符串中的日期和时间
                    Date date = sda.parse(givenStr);
                    dataTime = date.getTime();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return dataTime;
    }

    /**
     * 注意, 因为SimpleDateFormat不是线程安全的对象, 所以不要定义为静态变量
     *
     * @param timeStr    被转换为Date的timeStr
     * @param dataFormat Date字符串的格式
     * @return 从参数timeStr和dataFormat转换的Date
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseTimeStrToDate(String timeStr, @DateFormatCode String dataFormat) {
        // Returns null when parsing fails; no fallback format is tried here.
        SimpleDateFormat sda = new SimpleDateFormat(dataFormat);
        Date date = null;
        try {
            // 转换提示字符串中的日期和时间
            date = sda.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 日期测试
     */
    public static void test() throws ParseException {
        // Parsing accepts single-digit month and day fields for the MM and dd patterns. The loop
        // then logs every day from d1 up to, but not including, d2.
        Date d1 = new SimpleDateFormat("yyyy-MM-dd").parse("2015-6-1");
        Date d2 = new SimpleDateFormat("yyyy-MM-dd").parse("2015-7-5");
        // 遍历间隔日期
        Calendar dd = Calendar.getInstance();
        dd.setTime(d1);
        while (dd.getTime().before(d2)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // 显示日期
            String str = sdf.format(dd.getTime());
            LogUtil.e(str);
            //让日期加1
            dd.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * 从time毫秒数来获得date对象
     */
    public static Date parseTimeToDate(long longTime) {
        return new Date(longTime);
    }

    /**
     * 将某一时间日期格式转换为为只有时间的字符串或只有日期的字符串
     *
     * @param timeStr    时间日期或时间 字符串
     * @param dataFormat 仅日期 或 仅时间
     * @return 返回仅日期的字符串或仅时间的字符串
     */
    public static String parseTimeStrToString(String timeStr, @DateFormatCode String dataFormat) {
        String timeOrDateStr = "";
        if (timeStr == null || timeStr.isEmpty()) {
            return timeOrDateStr;
        }
        // Splits on single spaces, so a DATE_FORMAT_ALL string gives the date part at index 0 and
        // the time part at index 1.
        String[] split = timeStr.split("[ ]");
        // Length 0 happens for input made only of spaces, because split drops trailing empty
        // strings.
        if (split.length == 0) {
            return timeOrDateStr;
        }
        // Only DATE_FORMAT_DATE and DATE_FORMAT_TIME select a part. Any other format returns an
        // empty string, as does DATE_FORMAT_TIME on input without a space.
        if (DATE_FORMAT_DATE.equals(dataFormat)) {
            timeOrDateStr = split[0];
        } else if (DATE_FORMAT_TIME.equals(dataFormat)) {
            if (split.length > 1)
                timeOrDateStr = split[1];
        }
        return timeOrDateStr;
    }

    /********* yyyy-MM-dd毫秒数与本地时间反向转换 ********/
    // 返回 yyyy-MM-dd 对应的毫秒数，时分秒保持当前时间 - 只应用于提取日期时候
    public static long parseY_M_DToTime(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence month - 1. Hour, minute, second and millisecond keep
        // the current moment's values.
        c.set(year, month - 1, day);

        return c.getTime().getTime();
    }

    /********* 与日期相关函数 ********/
    // 返回 根据time，返回输入时间的年-月-日 00:00:00分的时间戳
    public static long getZeroTimeByDays(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        // Fields are set in the default time zone, so the result is local midnight at the start of
        // time's day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    // 返回 根据time，返回输入时间的年-月-日 23:59:59分的时间戳
    public static long getEndTimeByDays(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        // Sets 23:59:59.999, the last millisecond before the next local day starts.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    /********* 与月份相关函数 ********/
    // 返回 根据time，返回输入时间的年-月-01 00:00:00分的时间戳
    public static long getZeroTimeByMonth(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        // Day 1 at 00:00:00.000 local time marks the start of the month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    // 返回 根据time的最大，返回根据月时间戳的输入时间的年-月-maxDay 23:59:59分的时间戳
    public static long getEndTimeByMonth(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        // getActualMaximum gives the length of time's month, e.g. 29 for February of a leap year
        // and 30 for April.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    // 返回 根据time中小时数 与 分钟数 计算出一天中当前时间秒数
    public static int getHourByTime(long time) {
        Date date = new Date(time);
        // Seconds are ignored: 10:01:30 local time gives 10 * 3600 + 1 * 60 = 36060.
        return (date.getHours() * 60 * 60 + date.getMinutes() * 60);
    }

    /********* 时间戳转换，只用于函数处理，非Date转为String ********/
    // 返回 一天的毫秒数
    public static long getTimeByDays() {
        // 24 × 3600000 = 86400000 ms.
        return 24 * getTimeByHour();
    }

    // 返回一天的有多少秒
    public static int getUnixTimeByDays() {
        // 3600 × 24 = 86400 seconds.
        return getUnixTimeByHour() * 24;
    }

    // 返回一小时的毫秒数
    public static long getTimeByHour() {
        return 60 * 60 * 1000;
    }

    // 返回一小时的秒数
    public static int getUnixTimeByHour() {
        return 60 * 60;
    }

    // 返回一分钟的秒数
    public static int getUnixTimeByMinute() {
        return 60;
    }


    public static int getYearByDate(Date date) {
        // Date.getYear counts from 1900 and getMonth from 0, so these add 1900 and 1 to give the
        // calendar year and a month in 1–12. getDate already returns the day of the month.
        return date.getYear() + 1900;
    }

    public static int getMonthByDate(Date date) {
        return date.getMonth() + 1;
    }

    public static int getDayByDate(Date date) {
        return date.getDate();
    }
}

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates called "db format" here are whole-day counts times 86400: the local calendar day since
 * 1970/1/1 plus one. So 1970/1/1 is stored as 86400. Date-time values are plain epoch seconds
 * instead.
 */
public final class CDate {

    private static final String logFile = "CDate";

    // one day plus the local zone offset, in milliseconds
    public static long timeAdjust = 60 * 60 * 24 * 1000;
    static {
        Calendar todayCal = Calendar.getInstance();
        // ZONE_OFFSET is the standard offset only, read once when the class loads, and it leaves
        // out daylight saving. Building dates at noon keeps an hour of margin either side.
        // Example: at UTC+1 this gives 86,400,000 + 3,600,000 = 90,000,000.
        timeAdjust += todayCal.get(Calendar.ZONE_OFFSET);
    }

    /**
     * Converts the inputed seconds passed since 1970/1/1 to the inputed date format.
     */
    public static String formatDateTime(long inputSeconds, String inputFormat) {
        // inputSeconds is plain epoch seconds, and the pattern is applied in the JVM's default
        // zone.
        long millisecondTime = inputSeconds * 1000;

        Date currentTime = new Date(millisecondTime);
        SimpleDateFormat outSDF = new SimpleDateFormat(inputFormat);
        return outSDF.format(currentTime);
    }

    /**
     * Converts the passed mm/dd/yy dateString into seconds passed since 1970/1/1
     */
    public static long stringToDate(String inDate) {
        try {
        // Accepts m/d/yy, mm/dd/yy or the same with a four-digit year. The year runs to the end of
        // the string.
        int firstSlash = inDate.indexOf("/");
        int secondSlash = inDate.indexOf("/", firstSlash + 1);
        if ((firstSlash != -1) && (secondSlash != -1)) {
            String mon = inDate.substring(0, firstSlash);
            String day = inDate.substring(firstSlash + 1, secondSlash);
            String year = inDate.substring(secondSlash + 1, inDate.length());
            if ((mon.length() >= 1) && (mon.length() <= 2)) {
                if ((day.length() >= 1) && (day.length() <= 2)) {
                    if ((year.length() == 2) || (year.length() == 4)) {
                        // Calendar months are 0-based, so "3" becomes 2.
                        int monI = Integer.parseInt(mon) - 1;
                        int dayI = Integer.parseInt(day);
                        int yearI = Integer.parseInt(year);
                        // Two-digit years 00–68 map to 2000–2068 and 69–99 map to 1969–1999.
                        // Example: "3/5/24" gives 2024 and "3/5/70" gives 1970.
                        if (yearI < 69) {
                            yearI += 2000;
                        } else if (yearI < 100) {
                            yearI += 1900;
                        }
                        Calendar date1 = Calendar.getInstance();
                        // Calendar is lenient, so a day such as 32 rolls into the next month
                        // instead of failing.
                        date1.set(yearI, monI, dayI, 12, 0, 0); // set date to noon
                        // Worked example: "1/1/70" at local noon plus timeAdjust is 36 hours after
                        // the epoch. That truncates to day 1, so the method returns 86400 whatever
                        // the zone offset.
                        long startTime = date1.getTime().getTime();

                        // return seconds since 1970/1/1, truncated to whole days.
                        return (startTime + timeAdjust) / (24 * 60 * 60 * 1000) * (24 * 60 * 60);
                    }
                }
            }
        }
        // A wrong separator count or wrong field lengths fall through to 0.
        return 0; // return 0 if invalid date
        } catch (Exception e) {
            // Non-numeric fields and a null inDate also end here, so 0 is the only failure signal.
            return 0;
        }

    }

    /**
     * Gets the current date.
     */
    public static long getCurrentDate() {
        // Same day encoding as stringToDate, but taken from the current instant rather than from
        // noon, so the daylight saving offset that timeAdjust leaves out is added as well.
        Date now = new Date();
        Calendar c = Calendar.getInstance();
        return (now.getTime() + timeAdjust + c.get(Calendar.DST_OFFSET)) / (24 * 60 * 60 * 1000) * (24 * 60 * 60);
    }

    /**
     * Gets the current date or time in GMT
     */
    public static long getCurrentDateTime() {
        Date now = new Date();
        // Full epoch seconds including the time of day. The value is neither truncated to a day
        // nor shifted by timeAdjust.
        return now.getTime() / 1000;
    }

    /**
     * Gets the mm/dd/yy str for the inputed date seconds in db format
     */
    public static String dateToString(long inputSeconds) {
        String dateStr = "";
        Calendar currentDate = Calendar.getInstance();
        // A db date is stored as midnight UTC of the following day, and reading it in a fixed
        // UTC-6 zone moves it back into its own day. Example: 86400 is 1970/1/2 00:00 UTC, which
        // is 1970/1/1 18:00 at UTC-6 and prints as "01/01/70".
        currentDate.setTimeZone(TimeZone.getTimeZone("GMT-6"));
        int zoneOffset = currentDate.get(Calendar.ZONE_OFFSET);
        if (zoneOffset > 0) {
            inputSeconds = inputSeconds - (60 * 60 * 24); // show one day earlier
        }

        long millisecondTime = inputSeconds * 1000;
        Date currentTime = new Date(millisecondTime);
        currentDate.setTime(currentTime);
        String day = (currentDate.get(currentDate.DAY_OF_MONTH)) + "";
        if (day.length() == 1) {
            day = "0" + day;
        }

        String mon = (1 + currentDate.get(currentDate.MONTH)) + "";
        if (mon.length() == 1) {
            mon = "0" + mon;
        }
        String curYear1 = (currentDate.get(currentDate.YEAR)) + "";
        // Keeps the last two digits of a four-digit year.
        String curYear = curYear1.substring(2, 4);
        dateStr = mon + "/" + day + "/" + curYear;
        return dateStr;
    }

    /**
     * Gets the mm/dd/yy, hh:mm:ss am/pm str for the inputed date seconds in db format
     */
    public static String dateTimeToString(long inputSeconds) {
        String dateStr = "";

        // Input is plain epoch seconds, shown in the JVM's default zone.
        long millisecondTime = inputSeconds * 1000;
        Date currentTime = new Date(millisecondTime);
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(currentTime);
        String day = (currentDate.get(currentDate.DAY_OF_MONTH)) + "";
        if (day.length() == 1) {
            day = "0" + day;
        }
        String mon = (1 + currentDate.get(currentDate.MONTH)) + "";
        if (mon.length() == 1) {
            mon = "0" + mon;
        }
        String curYear1 = (currentDate.get(currentDate.YEAR)) + "";
        String curYear = curYear1.substring(2, 4);
        // HOUR runs 0–11, so noon and midnight both print as "00" and only the suffix tells them
        // apart.
        String curHour = (currentDate.get(currentDate.HOUR)) + "";
        if (curHour.length() == 1) {
            curHour = "0" + curHour;
        }
        String curMinute = (currentDate.get(currentDate.MINUTE)) + "";
        if (curMinute.length() == 1) {
            curMinute = "0" + curMinute;
        }
        String curSecond = (currentDate.get(currentDate.SECOND)) + "";
        if (curSecond.length() == 1) {
            curSecond = "0" + curSecond;
        }
        // AM_PM is 0 for a.m. and 1 for p.m.
        String curAmPm = currentDate.get(currentDate.AM_PM) == 0 ? "a.m." : "p.m.";
        dateStr = mon + "/" + day + "/" + curYear + ", " + curHour + ":" + curMinute + ":" + curSecond + " " + curAmPm;
        return dateStr;
    }

    /**
     * Gets the yyyymmddhhmmss str (24 hour clock) for the inputed date seconds in db format
     */
    public static String dateTimeToICLUB(long inputSeconds) {
        String dateStr = "";

        // Input is plain epoch seconds in the default zone. For years 1000–9999 the output is
        // fourteen digits, e.g. 20240305143007.
        long millisecondTime = inputSeconds * 1000;
        Date currentTime = new Date(millisecondTime);
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(currentTime);
        String day = (currentDate.get(currentDate.DAY_OF_MONTH)) + "";
        if (day.length() == 1) {
            day = "0" + day;
        }
        String mon = (1 + currentDate.get(currentDate.MONTH)) + "";
        if (mon.length() == 1) {
            mon = "0" + mon;
        }
        String curYear = (currentDate.get(currentDate.YEAR)) + "";
        // HOUR_OF_DAY gives 0–23, unlike the 12-hour clock in dateTimeToString.
        String curHour = (currentDate.get(currentDate.HOUR_OF_DAY)) + "";
        if (curHour.length() == 1) {
            curHour = "0" + curHour;
        }
        String curMinute = (currentDate.get(currentDate.MINUTE)) + "";
        if (curMinute.length() == 1) {
            curMinute = "0" + curMinute;
        }
        String curSecond = (currentDate.get(currentDate.SECOND)) + "";
        if (curSecond.length() == 1) {
            curSecond = "0" + curSecond;
        }
        dateStr = curYear + mon + day + curHour + curMinute + curSecond;
        return dateStr;
    }


    /**
     * Gets the date seconds in db format of the first day of the year of the inputed date.
     */
    public static long dateFirstDay(long inDate) {
        long returnDate = 0;

        // Subtracting timeAdjust lands on local midnight of the stored day, as in getYear.
        long millisecondTime = (inDate * 1000) - timeAdjust;
        Date currentTime = new Date(millisecondTime);
        Calendar dbDate = Calendar.getInstance();
        dbDate.setTime(currentTime);
        int dbYear = dbDate.get(dbDate.YEAR);
        // Only the year is kept from the input; month 0 is January.
        dbDate.set(dbYear, 0, 1, 12, 0, 0); // set date to noon

        long startTime = dbDate.getTime().getTime();

        // return seconds since 1970.
        returnDate = (startTime + timeAdjust) / (24 * 60 * 60 * 1000) * (60 * 60 * 24);
        return returnDate;
    }

    /**
     * Makes date seconds in db format of the day given the month, day, and year numbers.
     */
    public static long makeDate(int month, int day, int year) {
        // month is 0-based (0 = January), while day and year are plain numbers such as 5 and 2024.
        // Out-of-range values roll over because Calendar is lenient.
        long returnDate = 0;

        Calendar dbDate = Calendar.getInstance();
        dbDate.set(year, month, day, 12, 0, 0); // set date to noon

        long startTime = dbDate.getTime().getTime();

        // return seconds since 1970
        returnDate = (startTime + timeAdjust) / (24 * 60 * 60 * 1000) * (60 * 60 * 24);
        return returnDate;
    }

    /**
     * Gets the month of the inputed db date.
     */
    public static int getMonth(long inDate) {
        int month = 0;

        // Subtracting timeAdjust lands on local midnight of the stored day. The month returned is
        // 0-based, with 0 = January.
        long inMilliTime = (inDate * 1000) - timeAdjust;
        Date currentTime = new Date(inMilliTime);
        Calendar dbDate = Calendar.getInstance();
        dbDate.setTime(currentTime);

        month = dbDate.get(dbDate.MONTH);
        return month;
    }

    /**
     * Gets the day of the inputed db date.
     */
    public static int getDay(long inDate) {
        int day = 0;

        // Same shift as getMonth. DATE is the 1-based day of the month.
        long inMilliTime = (inDate * 1000) - timeAdjust;
        Date currentTime = new Date(inMilliTime);
        Calendar dbDate = Calendar.getInstance();
        dbDate.setTime(currentTime);

        day = dbDate.get(dbDate.DATE);
        return day;
    }

    /**
     * Gets the date seconds in db format of the first day of the month of the inputed date.
     */
    public static long dateFirstDayOfMonth(long inDate) {
        long returnDate = 0;

        // Subtracting timeAdjust lands on local midnight of the stored day, as in getMonth.
        long millisecondTime = (inDate * 1000) - timeAdjust;
        Date currentTime = new Date(millisecondTime);
        Calendar dbDate = Calendar.getInstance();
        dbDate.setTime(currentTime);
        int dbYear = dbDate.get(dbDate.YEAR);
        int mon = dbDate.get(dbDate.MONTH);
        dbDate.set(dbYear, mon, 1, 12, 0, 0); // set date to noon

        long startTime = dbDate.getTime().getTime();

        // return seconds since 1970.
        returnDate = (startTime + timeAdjust) / (24 * 60 * 60 * 1000) * (60 * 60 * 24);
        return returnDate;
    }

    /**
     * Gets the date seconds in db format of the last day of the year of the inputed date.
     */
    public static long dateLastDay(long inDate) {
        long returnDate = 0;

        // Subtracting timeAdjust lands on local midnight of the stored day, as in getYear.
        long millisecondTime = (inDate * 1000) - timeAdjust;
        Date currentTime = new Date(millisecondTime);
        Calendar dbDate = Calendar.getInstance();
        dbDate.setTime(currentTime);
        int dbYear = dbDate.get(dbDate.YEAR);
        // Month 11 is December.
        dbDate.set(dbYear, 11, 31, 12, 0, 0); // set date to noon

        long startTime = dbDate.getTime().getTime();

        // return seconds since 1970/1/1
        returnDate = (startTime + timeAdjust) / (24 * 60 * 60 * 1000) * (60 * 60 * 24);
        return returnDate;
    }

    /**
     * Gets the database addition of the given inputed date plus the inputed amount of days. (databaseDate, daysToAdd)
     */
    public static long dateDaysPlus(long startDate, int daysInt) {
        long returnDate = 0;

        // Days are added on a GMT-6 calendar, as dateToString reads db dates, so no daylight
        // saving moves the hour. No timeAdjust is added here; the result is only truncated to
        // whole days.
        long millisecondTime = startDate * 1000;
        Date currentTime = new Date(millisecondTime);
        Calendar dbDate = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"));
        dbDate.setTime(currentTime);
        dbDate.add(Calendar.DATE, daysInt); // add the specified amount of days

        long startTime = dbDate.getTime().getTime();

        // return seconds since 1970
        returnDate = (startTime / (24 * 60 * 60 * 1000)) * (60 * 60 * 24);
        return returnDate;
    }

    /**
     * Gets the month difference of the given two dates: the count of whole months between them.
     */
    public static long dateDiff(long startDate, long endDate) {
        long monthDiff = 0;

        int sign = 1;
        // Swapping makes the loop always step forward, and sign restores the direction afterwards.
        // Equal dates give 0.
        if (endDate < startDate) {
            // swap them to make start date the first one
             long temp = startDate;
             startDate = endDate;
             endDate = temp;
             sign = -1;
        }

        long firstMillis = startDate * 1000;
        long endMillis = endDate * 1000;

        Date firstTime = new Date(firstMillis);
        Date endTime = new Date(endMillis);

        Calendar firstCal = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"));
        Calendar endCal = Calendar.getInstance();

        firstCal.setTime(firstTime);
        endCal.setTime(endTime);

        // Example: Jan 15 to Mar 20 steps to Feb 15, Mar 15 and Apr 15, counts 3, then drops to 2.
        // Jan 15 to Mar 15 counts 2 and returns 2. Months are added on the GMT-6 calendar of
        // dateDaysPlus. Adding a month to the 31st clamps to the month's last day, and later
        // steps keep that shorter day.
        while (firstCal.getTime().getTime() < endCal.getTime().getTime()) {
            firstCal.add(Calendar.MONTH, 1);
            monthDiff++;
        }
        if (firstCal.after(endCal)) monthDiff--; // the loop overshot by one month

        return monthDiff*sign;
    }

    /**
     * Gets the date difference in days of the given two dates.
     */
    public static long dateDiffDays(long startDate, long endDate) {
        long dateDiff = 0;
        int dir = 1;
        if (endDate < startDate) {
            long temp;
			temp = startDate;
			startDate = endDate;
			endDate = temp;
			dir = -1;
        }

        // Each value is cut to whole days before subtracting, so the time of day never adds a
        // partial day. Example: 86400 and 3*86400+500 give 2; swapped, they give -2.
        long vStart = (startDate / (24 * 60 * 60));
        long vEnd = (endDate / (24 * 60 * 60));

        dateDiff = vEnd - vStart;
        dateDiff *= dir;
        return dateDiff;
    }

    /**
     * Getting date of startDate plus the months value.
     */
    public static long dateMonthPlus(long startDate, int months) {
        long returnDate = 0;

        long millisecondTime = startDate * 1000;
        Date currentTime = new Date(millisecondTime);
        Calendar dbDate = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"));
        dbDate.setTime(currentTime);
        // Calendar clamps a month end: Jan 31 plus one month is Feb 28, or Feb 29 in a leap year.
        // The months are added on the GMT-6 calendar of dateDaysPlus, and the result is truncated
        // to whole days without timeAdjust.
        dbDate.add(Calendar.MONTH, months); // add the specified amount of months

        long startTime = dbDate.getTime().getTime();

        // return seconds since 1970
        returnDate = (startTime / (24 * 60 * 60 * 1000)) * (60 * 60 * 24);
        return returnDate;
    }

    /**
     * Getting date one year before startDate.
     */
    public static long yearAgo(long startDate) {
          long returnDate = 0;

          long millisecondTime = startDate * 1000;
          Date currentTime = new Date(millisecondTime);
          Calendar dbDate = Calendar.getInstance(TimeZone.getTimeZone("GMT-6"));
          dbDate.setTime(currentTime);

          // Feb 29 goes back to Feb 28 of the previous year, on the GMT-6 calendar of dateDaysPlus.
          dbDate.add(Calendar.YEAR, -1); // subtract one year

          long endPeriod = dbDate.getTime().getTime();

          // return seconds since 1970, truncated to whole days
          returnDate = (endPeriod / (24 * 60 * 60 * 1000)) * (60 * 60 * 24);

          return returnDate;
    }

    /**
     * Getting year of inputed date
     */
    public static int getYear(long date1970) {
         int returnYear = 0;

         // Subtracting timeAdjust lands on local midnight of the stored day, as in getMonth.
         long millisecondTime = (date1970 * 1000) - timeAdjust;
         Date currentTime = new Date(millisecondTime);
         Calendar dbDate = Calendar.getInstance();
         dbDate.setTime(currentTime);

         returnYear = dbDate.get(dbDate.YEAR);

         if (returnYear >= 3000) { // years from 3000 on are pulled back by 1000
             returnYear -= 1000;
         }

         return returnYear;
    }

}

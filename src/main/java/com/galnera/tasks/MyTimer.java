package com.galnera.tasks;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.CountDownTimer;

import com.galnera.utils.DateUT;
import com.galnera.utils.NumberUT;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MyTimer 
{
	private long h, m, s, d;
	private int endHour, endMin, endSec;
	private int startHour, startMin, startSec;
	private TaskFragment fragment;
	
	public MyTimer(TaskFragment fragment, String deadlineDate, String deadlineTime)
	{
		this.fragment = fragment;
		setDeadlineTime(getDeadlineTime(deadlineTime));
		fragment.setDays(getRemainingDays(deadlineDate));
		setStartTime();
		calculateTimerValues();
	}
	
	/**
	 * An empty deadline time is treated as midnight, "00:00:00".
	 */
	private String getDeadlineTime(String time)
	{
		if (time.equals(""))
		{
			time = "00:00:00";
		}
		return time;
	}
	
	private void setDeadlineTime(String deadlineTime)
	{
		// Expects exactly "HH:mm:ss". Fewer parts throw ArrayIndexOutOfBoundsException, and
		// non-numeric parts throw NumberFormatException.
		String[] deadlnTime = deadlineTime.split(":");
		
		endHour = Integer.parseInt(deadlnTime[0]);
  	    endMin = Integer.parseInt(deadlnTime[1]);
  	    endSec = Integer.parseInt(deadlnTime[2]);
	}
	
	private String getRemainingDays(String deadlineDate)
	{
		// Both dates are split on dots as day.month.year; Calendar counts months from 0.
		String[] startDate = DateUT.getToday().split("\\.");
  	    String[] deadLineDate = deadlineDate.split("\\."); 
  	    return getDays(startDate, deadLineDate);
	}
	
	private String getDays(String[] startDate, String[] endDate)
	{
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
	
		start.clear();
		start.set(Integer.parseInt(startDate[2]), Integer.parseInt(startDate[1]) - 1, Integer.parseInt(startDate[0]));
		
		end.clear();
		end.set(Integer.parseInt(endDate[2]), Integer.parseInt(endDate[1]) - 1, Integer.parseInt(endDate[0]));
		
		return calculateDayDifference(start, end);
	}
	
	private String calculateDayDifference(Calendar start, Calendar end)
	{
		long milis1 = start.getTimeInMillis() + start.get(Calendar.ZONE_OFFSET) + start.get(Calendar.DST_OFFSET);
        long milis2 = end.getTimeInMillis() + end.get(Calendar.ZONE_OFFSET) + end.get(Calendar.DST_OFFSET);
    
        long diff = milis2 - milis1;
        // One day is 86,400,000 ms, and integer division drops partial days; for example, 36 hours
        // gives 1.
        d = diff / (24 * 60 * 60 * 1000);
        return NumberUT.formatToString(d, 1);  
	}
	
	private void setStartTime()
	{
		Calendar c = Calendar.getInstance(); 
		startHour = c.get(Calendar.HOUR_OF_DAY);
  	    startMin = c.get(Calendar.MINUTE);
  	    startSec = c.get(Calendar.SECOND);
	}
	
	protected void calculateTimerValues()
	{
		
		int startTimeMilis = convertTimeToMiliseconds(startSec, startMin, startHour);
		int endTimeMilis = convertTimeToMiliseconds(endSec, endMin, endHour);
		// The gap between now and the deadline time of day: 10:00:00 against 12:30:15 gives 2 h
		// 30 m 15 s. A deadline time earlier in the day than now borrows one of the days left;
		// with no day left the sign is dropped, so an overdue task shows the time since.
		int remaining = endTimeMilis - startTimeMilis;
		if (remaining < 0 && d > 0) {
			remaining += 24 * 3600 * 1000;
			d--;
			fragment.setDays(NumberUT.formatToString(d, 1));
		}
		setTimeFromTimeInMiliseconds(remaining);
	}
	
	private int convertTimeToMiliseconds(int seconds, int minutes, int hours)
	{
		// The largest input, 23:59:59, is 86,399,000 ms, which fits in an int.
		return (hours * 3600 * 1000) + (minutes * 60 * 1000) + seconds * 1000;
	}
	
	private void setTimeFromTimeInMiliseconds(int timeRemaining)
	{
		if (timeRemaining < 0)
		{
			timeRemaining = -1 * timeRemaining;
		}
		h = TimeUnit.MILLISECONDS.toHours(timeRemaining);
		m = TimeUnit.MILLISECONDS.toMinutes(timeRemaining) - TimeUnit.HOURS.toMinutes(h);
		s = TimeUnit.MILLISECONDS.toSeconds(timeRemaining) - TimeUnit.HOURS.toSeconds(h) - TimeUnit.MINUTES.toSeconds(m); 
		fragment.setTimeForCountDown(h, m, s);
	}
	
	public void startCountDown()
	{
	 	 // Each run counts down the current seconds. onFinish() then borrows from minutes, hours
	 	 // or days and starts a new run over the refilled seconds.
	 	 CountDownTimer countDownTimer = new CountDownTimer(s * 1000, 1000) 
		 {
	         @Override
	         public void onTick(long millisUntilFinished) 
	         {
	        	 s--;
	        	 fragment.setTimeForCountDown(h, m, s);
	         }
	         
	         @Override
	         public void onFinish() 
	         {
	        	 decrementTimeValues(); 
	        	 fragment.setDays(NumberUT.formatToString(d, 2));
	        	 fragment.setTimeForCountDown(h, m, s);
	        	 // Stops restarting once seconds, minutes and hours reach zero and days reach zero or below.
	        	 if (s + m + h != 0 || d > 0)
	        	 {
	        		 startCountDown();
	        	 }
	         }       
		 };
		 countDownTimer.start();
	}
	
	/**
	 * Borrows in order from minutes, then hours, then days, refilling the smaller units with their
	 * maximum (59 or 23). With all units at zero it changes nothing.
	 */
	protected void decrementTimeValues()
	{
		if (m > 0)
		{
			s = 59;
			m--;
		}
		else if (h > 0)
		{
			m = 59;
			s = 59;
			h--;
		}
		else if (d > 0)
		{
			h = 23;
			m = 59;
			s = 59;
			d--;
		}
	}
	
}

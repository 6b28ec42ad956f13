/*
 * Turns activity pause and resume calls into app sessions for Stat. A session runs from the first
 * resume until an end call, or until a pause followed by more than 30 s in the background. Each
 * finished session becomes one App item.
 */
package com.lorrazo.xpstat;

import android.content.Context;

/**
 * XP-Stat Application Event
 * 
 */
public class AppEvent {

	private Stat stat;
	
	private long beginTime = 0L;
	private int resumeCount = 0;
	private long pauseTime = 0L;
	
	public AppEvent(Context context, Stat stat) {
		this.stat = stat;
	}
	
	public void onAppBegin(Context context) {
		// 判断上次结束时间，是否记录
		if (0L != pauseTime && 0L != beginTime) {
			this.stat.onApp(context, this.beginTime, this.pauseTime);
		}
		// 设置新的时间
		resumeCount = 0;
		pauseTime = 0L;
		beginTime = System.currentTimeMillis();
		// 程序启动后需要立即上传当前统计信息
		this.stat.startPost();
	}
	
	public void onAppEnd(Context context) {
		if (beginTime > 0L) {
			this.stat.onApp(context, beginTime, System.currentTimeMillis());
		}
		else {
			this.stat.onApp(context, 0L, 0L);
		}
		beginTime = 0L;
	}
	
	public void onPause(Context context) {
		resumeCount--;
		if (resumeCount < 1) {
			// The pause time is taken only when the resume count drops below 1, so a pause with
			// other resumes still counted leaves the session running.
			pauseTime = System.currentTimeMillis();
		}
	}
	
	public void onResume(Context context) {
		resumeCount++;
		if (1 == resumeCount) {
			if (0L == beginTime) {
				// 启动
				onAppBegin(context);
				// onAppBegin reset the count to 0, so this restores the count of 1 for the resume
				// being handled.
				resumeCount++;
			}
			else if (pauseTime > 0L) {
				// 判断后台时间是否大于30s，如果大于30s，认为是新会话，之前的会话需要记录
				long curTime = System.currentTimeMillis();
				if (curTime - pauseTime > 30000L) {
					// 重新开始新的启动
					onAppBegin(context);
					resumeCount++;
				}
			}
		}
	}
	
}

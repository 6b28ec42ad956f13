/*
 * Collects statistics items in a queue that is rewritten to xpsstat.dat after each change, and
 * uploads them as one XML document from a background thread. The public on* methods build StatItem
 * objects and hand them to addItem, which stores them through the synchronized process method and
 * then calls wakeUploader. The uploader thread runs post, which takes and clears the queue and
 * sends it with XConnection. On failure post puts the batch back at the front of the queue and
 * saves again. Timed events wait in pendingEvents by tag until onEventEnd or onEventAllEnd moves
 * them into the queue.
 */
package com.lorrazo.xpstat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorrazo.xlib.http.XConnection;
import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * XP-Stat Main
 * 
 */
public class Stat implements Runnable {

	private StatConfig config = null;

	private String filePath = null;
	/**
	 * Items waiting for upload. Every add and every upload rewrites the whole list to xpsstat.dat
	 * in the app's files directory, so the items survive a restart.
	 */
	private ArrayList<StatItem> items = null;
	/**
	 * Started events keyed by the caller's tag; they stay in memory only and reach the file once
	 * they end.
	 */
	private HashMap<Integer, StatItem> pendingEvents = null;
	private Thread thread = null;
	private boolean woken = false;		// a wake that came while the uploader was not waiting
	
	public Stat(Context context, StatConfig config) {
		XHttpParams.getInstance().init(context);
		
		this.config = config;
		this.filePath = context.getFilesDir().getPath() + File.separator + "xpsstat.dat";
		
		this.items = new ArrayList<StatItem>();
		this.pendingEvents = new HashMap<Integer, StatItem>(8);
		
		// 加载当前统计记录
		this.loadItems();
		
		// 记录app发布信息
		StatItem storeItem = this.buildStoreItem(context);
		// buildStoreItem returns null unless the manifest names a store and the version and store
		// pair differs from the one last saved.
		if (null != storeItem) {
			this.addItem(storeItem);
		}
	}
	
	/**
	 * 记录一个Event事件
	 * @param event
	 * @param label1
	 * @param label2
	 * @param duration
	 */
	public void onEvent(String event, String label1, String label2, int duration) {
		StatItem item = new StatItem();
		item.type = StatItem.TYPE_EVENT;
		item.event = event;
		item.label1 = label1;
		item.label2 = label2;
		item.beginDate = new Date();
		item.duration = duration;
		this.addItem(item);
	}
	
	/**
	 * 事件开始
	 * @param tag
	 * @param event
	 * @param label1
	 * @param label2
	 */
	public void onEventBegin(int tag, String event, String label1, String label2) {
		StatItem item = new StatItem();
		item.type = StatItem.TYPE_EVENT;
		item.event = event;
		item.label1 = label1;
		item.label2 = label2;
		item.beginDate = new Date();
		
		// A second begin with the same tag replaces the earlier pending item, which is then never
		// recorded.
		this.pendingEvents.put(tag, item);
	}
	
	/**
	 * 事件结束
	 * @param tag
	 */
	public void onEventEnd(int tag) {
		StatItem item = this.pendingEvents.remove(tag);
		if (null == item) return;
		if (item.beginDate != null) {
			long curTime = System.currentTimeMillis();
			// Duration is in whole seconds, truncated: an event begun 2500 ms ago gets 2500 / 1000
			// = 2.
			item.duration = ((int)(curTime - item.beginDate.getTime())) / 1000;
		}
		this.addItem(item);
	}
	
	/**
	 * 所有事件结束
	 */
	public void onEventAllEnd() {
		if (this.pendingEvents.size() < 1) return;
		ArrayList<StatItem> events = new ArrayList<StatItem>(this.pendingEvents.values());
		for (StatItem item : events) {
			if (item.beginDate != null) {
				long curTime = System.currentTimeMillis();
				item.duration = ((int)(curTime - item.beginDate.getTime())) / 1000;
			}
			this.addItem(item);
		}
		this.pendingEvents.clear();
	}
	
	/**
	 * 记录一个错误事件
	 * @param errorCode
	 * @param desc
	 */
	public void onError(int errorCode, String desc) {
		StatItem item = new StatItem();
		item.type = StatItem.TYPE_ERROR;
		item.event = String.valueOf(errorCode);
		item.label1 = desc;
		item.beginDate = new Date();
		item.duration = 0;
		this.addItem(item);
	}
	
	/**
	 * 记录应用程序启动信息
	 * @param context
	 * @param beginTime
	 * @param endTime
	 */
	public void onApp(Context context, long beginTime, long endTime) {
		StatItem item = new StatItem();
		item.type = StatItem.TYPE_APP;
		item.event = this.config.getAppDesc();
		// A valid span records its begin and its length in seconds (begin 1000, end 4500 gives 3).
		// A begin with no later end records length 0, and no begin uses the current date.
		if (beginTime > 0L && endTime > beginTime) {
			item.beginDate = new Date(beginTime);
			item.duration = (int)((endTime - beginTime) / 1000L);
		}
		else if (beginTime > 0L) {
			item.beginDate = new Date(beginTime);
			item.duration = 0;
		}
		else {
			// 如果没有开始，使用当前日期
			item.beginDate = new Date();
			item.duration = 0;
		}
		this.addItem(item);
	}
	
	/**
	 * 立即上传信息
	 */
	public void startPost() {
		// Forces a wake even with realtime off; in that mode this is what starts an upload.
		this.wakeUploader(true);
	}
	
	private void addItem(StatItem item) {
		// The item is in the file before any upload starts, so an upload that never finishes does
		// not lose it.
		this.process(1, item, null);
		this.wakeUploader(false);
	}
	
	private void loadItems() {
		FileInputStream fis = null;
		try {
			File f = new File(this.filePath);
			if (!f.exists()) return;
			fis = new FileInputStream(this.filePath);
			ObjectInputStream ois = new ObjectInputStream(fis);
			int count = ois.readInt();
			// The file starts with the item count written by process. If reading fails partway,
			// the items read so far stay queued and the error is only printed.
			for (int i = 0; i < count; i++) {
				this.items.add((StatItem)ois.readObject());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (fis != null) fis.close();
			}
			catch (IOException ex) {}
		}
	}
	
	/**
	 * 
	 * @param mode 1-添加并保存 (a null item only saves),2-清空并返回copy,3-插入到开头
	 * @param item
	 * @param items
	 * @return
	 */
	synchronized private ArrayList<StatItem> process(int mode, StatItem item, ArrayList<StatItem> items) {
		// Mode 1 appends the item when one is given, then rewrites the whole file from the
		// in-memory list. A write error is printed and leaves the list unchanged.
		if (1 == mode) {
			if (null != item) this.items.add(item);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(this.filePath);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				int count = this.items.size();
				oos.writeInt(count);
				for (int i = 0; i < count; i++) {
					oos.writeObject(this.items.get(i));
				}
				oos.flush();
				oos.close();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
			finally {
				try {
					if (fos != null) fos.close();
				}
				catch (IOException ex) {}
			}
		}
		else if (2 == mode) {
			// Mode 2 hands back a copy and empties the queue, so items added during an upload
			// collect in the emptied list; it returns null when the queue is empty.
			if (this.items.size() < 1) return null;
			ArrayList<StatItem> list = new ArrayList<StatItem>(this.items);
			this.items.clear();
			return list;
		}
		else if (3 == mode) {
			// Mode 3 puts a failed batch back in front of anything queued since, in its first
			// order. It does not save, so post follows it with mode 1.
			this.items.addAll(0, items);
		}
		return null;
	}
	
	/**
	 * 上传统计信息
	 */
	private void post() {
		ArrayList<StatItem> list = this.process(2, null, null);
		if (list == null || list.size() < 1) {
			return;
		}
		int count = list.size();
		XLog.getLog().debug("Post statistics ...");
		// build xml
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		try {
			// The body is one statistics element holding an item element for each queued StatItem,
			// written as UTF-8.
			baos.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?><xps><statistics>".getBytes("UTF-8"));
			for (int i = 0; i < count; i++) {
				list.get(i).toXml(baos);
			}
			baos.write("</statistics></xps>".getBytes("UTF-8"));
			baos.flush();
			baos.close();
		}
		catch (Exception ex) {
			XLog.getLog().error("XPSStat.post error: ", ex);
		}
		// do post
		XHttpParams params = new XHttpParams();
		params.setSign(this.config.getSignKey(), this.config.getSignPass());
		XConnection conn = new XConnection();
		conn.setHttpParams(params);
		String url = this.config.getUrl();
		// Upload takes two requests: put-statistics carries the XML, and only when its result is 0
		// is submit-statistics sent with no body.
		conn.doPost(url, "put-statistics", baos.toByteArray());
		// Any nonzero result counts as failure, and the whole batch returns to the queue for the
		// next post.
		if (conn.result == 0) {
			// OK
			XLog.getLog().debug("Post statistics OK. Clear Statistics:" + count);
			conn.doPost(url, "submit-statistics", null);
			XLog.getLog().info("XPStat post ok.");
		}
		else {
			// 上传失败，回写到缓存
			this.process(3, null, list);
		}
		// The file now holds just what is still queued.
		this.process(1, null, null);
	}
	
	/**
	 * 唤醒上传线程
	 * @param needPost
	 */
	synchronized private void wakeUploader(boolean needPost) {
		// Without needPost a wake happens only in realtime mode; otherwise added items wait for
		// startPost.
		if (needPost || this.config.isRealtime()) {
			if (null == this.thread) {
				this.thread = new Thread(this);
				this.thread.start();
			}
			else {
				// 唤醒
				try {
					// woken is set under the thread's lock, and run checks it before waiting, so a
					// notify sent while run is posting still leads to another post.
					synchronized (this.thread) {
						this.woken = true;
						this.thread.notify();
					}
				}
				catch (Exception ex) {}
			}
		}
	}
	
	/**
	 * 构建app发布商店数据
	 * @param context
	 * @return
	 */
	private StatItem buildStoreItem(Context context) {
		if (null == context) return null;
		ApplicationInfo ai = context.getApplicationInfo();
		PackageInfo pi = null;
		try {
			// If these lookups fail, ai keeps the plain application info and pi stays null, which
			// the version fallback below handles.
			ai = context.getPackageManager().getApplicationInfo(ai.packageName, PackageManager.GET_META_DATA);
			pi = context.getPackageManager().getPackageInfo(ai.packageName, 0);
		}
		catch (Exception ex) {}
		String store = null;
		if (ai.metaData != null) {
			store = ai.metaData.getString("xps_store");
		}
		if (null == store || store.length() < 1) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder(64);
		if (null != pi) {
			sb.append(String.valueOf(pi.versionCode) + "@");
			sb.append(pi.versionName);
		}
		else {
			File file = new File(ai.sourceDir);
			if (file.exists()) {
				sb.append(String.valueOf(file.lastModified()));
			}
		}
		if (sb.length() > 0) {
			sb.append('|');
			sb.append(store);
			// 获取store设置
			SharedPreferences sp = context.getSharedPreferences("xpstat", Context.MODE_PRIVATE);
			String curStore = sp.getString("store", null);
			// An unchanged signature means this version and store were already reported, so
			// nothing is queued.
			if (null != curStore && curStore.equals(sb.toString())) {
				return null;
			}
		}
		else {
			return null;
		}
		
		// put
		StatItem item = new StatItem();
		item.type = StatItem.TYPE_STORE;
		File file = new File(ai.sourceDir);
		if (file.exists()) {
			item.beginDate = new Date(file.lastModified());
		}
		else {
			item.beginDate = new Date();
		}
		item.event = store;
		if (null != pi) {
			item.label1 = pi.versionName;
		}
		SharedPreferences sp = context.getSharedPreferences("xpstat", Context.MODE_PRIVATE);
		SharedPreferences.Editor se = sp.edit();
		// The signature is saved only once an item is built, so the next start with the same
		// version and store skips it.
		se.putString("store", sb.toString());
		se.commit();
		return item;
	}
	
	////////////////////////////////////////////////////////////
	// Runnable interface
	@Override
	public void run() {
		// Realtime mode posts, then waits for a wake. Otherwise it posts once and exits. A wake
		// that came during the post posts again. Clearing thread lets the next wake start a new one.
		while (true) {
			this.post();
			if (this.config.isRealtime()) {
				try {
					synchronized (this.thread) {
						// Waits only if no wake came during the post; clearing woken here folds
						// several wakes into one extra post.
						if (!this.woken) this.thread.wait();
						this.woken = false;
					}
				}
				catch (InterruptedException e) {
					break;
				}
			}
			else {
				synchronized (this) {
					if (!this.woken) {
						// This runs under the same lock as wakeUploader, so a wake either finds
						// thread cleared and starts a new one, or has set woken and gets another
						// pass.
						this.thread = null;
						return;
					}
					this.woken = false;
				}
			}
		}
		this.thread = null;
	}

}

package com.brivolio.android.dmvideo;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownLoader {
	private Context context;
	/**
	 * For a single file fsize is bytes (content length or the value passed to get); for a playlist
	 * it is the number of media entries.
	 */
	private long fsize = 0;
	/**
	 * Bytes written so far for a single file, or the count of finished playlist entries.
	 */
	private long csize = 0;
	/**
	 * Set by stopDown; every polling loop and worker thread checks it to end its work.
	 */
	protected boolean pause = false;

	private String urlPath;
	private String filePathPrefix;
	private int vid;
    private int videoType=0;
    
	/**
	 * Consecutive segment failures across playlist workers; a success resets it to 0, and the
	 * values 5 and 10 trigger the recovery steps in DownloadThreadM3u.
	 */
	private int errorCount;
	// 初始化线程数组
	private DownloadThread[] threads;
	/**
	 * Current playlist worker; downM3u8 replaces it when it sets excep.
	 */
	DownloadThreadM3u mT;
	// 下载的数据
	private Map<Integer, Integer> data;
	/**
	 * Media lines of the stored playlist in file order; index i is segment i and names the local
	 * file i.ts.
	 */
	private ArrayList<String> m3u8List;
	/**
	 * Bytes each of the ten range threads is responsible for.
	 */
	private long block;

	public FileDownLoader(Context context,String path,int vid) {
		this.context = context;
		// The download root is the "downPath" setting (empty if unset) followed by a string
		// resource; every path below appends "cache/".
		filePathPrefix = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("downPath", "") + context.getString(R.string.file_uri);
		this.vid = vid;
        this.urlPath = path;
		// Type 1 selects the playlist path and type 2 the single-file path; any other value makes
		// init, get and stopTodb do nothing.
		this.videoType=UtilTools.getVideoType(urlPath);
	}

    public void init(){
    	if(videoType==1){
    	   this.initM3u8();
    	}else if(videoType==2){
    	   this.initMp4();
    	}
    }
   
    /**
     * The given filesize becomes fsize for the single-file path, while the playlist path replaces
     * it with the segment count; either branch runs on the calling thread until paused or, for a
     * single file, until every block finishes.
     */
    public void get(FileDownManage.ListenDownLoadData listenDownLoadData,long filesize) {
        this.fsize=filesize;
    	if(videoType==1){
    		this.downM3u8(listenDownLoadData);
    	}else if(videoType==2){
    		this.downMp4(listenDownLoadData);
    	}
	}
	public long getFsize() {
		return fsize;
	}
	public String getPath() {
		return urlPath;
	}
	public int getType() {
		return videoType;
	}


  //m3u8
  private void initM3u8(){
  	try {
  		this.saveM3u8File();
  		// fsize here is a count of media lines, not bytes; it is 0 if the playlist could not be
  		// saved or read.
  		this.fsize=this.getM3u8FileSize();
  	} catch (Exception e) {
  		e.printStackTrace();
  	}
  }
  //mp4
  private void initMp4(){
  	 HttpURLConnection conn = null;
     try {
         // 构造URL
         URL url = new URL(urlPath);
         // 打开连接
         conn = (HttpURLConnection) url.openConnection();
         conn.setConnectTimeout(5 * 1000);
         // 获取文件大小; an error answer's body is not the video, so its length is not taken
         if (conn.getResponseCode() == 200) {
             // getContentLength returns -1 when the length is unknown, which leaves fsize
             // negative.
             this.fsize = conn.getContentLength();
         }
     } catch (Exception e) {
         e.printStackTrace();
     }finally{
         if(conn != null){
             conn.disconnect();
         }
     }
  }

  // 1私有方法保存m3u8文件
	private void saveM3u8File() throws Exception {
		File dir = new File(filePathPrefix + "cache/" + vid);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File mFile = new File(dir, vid + ".m3u8");
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream fs = null;
		try {
			URL url = new URL(urlPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			// On any other status nothing is written, so the playlist file exists afterwards only
			// if it existed before.
			if (conn.getResponseCode() == 200) {
				int len = 0;
				in = conn.getInputStream();
				fs = new FileOutputStream(mFile);
				byte[] buffer = new byte[4096];
				while ((len = in.read(buffer)) != -1) {
					fs.write(buffer, 0, len);
				}
				fs.close();
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (in != null) {
				in.close();
			}
			if (fs != null) {
				fs.close();
			}
		}
	}
	// 1私有方法设置m3u8文件的媒体块个数
	private int getM3u8FileSize() {
		int count = 0;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(filePathPrefix + "cache/"
					+ vid + "/" + vid + ".m3u8"));
			String s = "";
			while ((s = br.readLine()) != null) {
				 if(s.indexOf("http://") != -1 || s.indexOf("file://")!=-1 || s.indexOf("./")==0){
					count++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// If the file could not be opened br is null; the resulting exception is caught
				// here and the count stays 0.
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count;
	}
	// 2某些情况下再更新m3u8list
	private void getM3u8FileList() {
		try {
			BufferedReader br=new BufferedReader(new FileReader(filePathPrefix + "cache/" + vid + "/" + vid + ".m3u8"));
			// The list is created only after the file opens, so on the first call an unreadable
			// playlist leaves m3u8List null, which downM3u8 tests.
			m3u8List = new ArrayList<String>();
			String s="";
			while((s=br.readLine())!=null){
				if(s.indexOf("http://") != -1 || s.indexOf("file://")!=-1 || s.indexOf("./")==0){
					m3u8List.add(s);
				}
			}
			// The worker loops over exactly this many entries.
			fsize = m3u8List.size();
			if(MainActivity.isDebug){
			  Log.i(MainActivity.TAG,vid+"检查有多少个文件count:"+fsize);
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// 2下载mu38文件
	private void downM3u8(DownloadProgressListener listener) {
		File file = new File(filePathPrefix + "cache/" + vid + "/" + vid + ".m3u8");
		if (!file.exists()) {
			try {
				this.saveM3u8File();
			} catch (Exception e) {
				e.printStackTrace();
				// stopDown sets pause, but control still falls through to reading the list below.
				this.stopDown();
			}
		}
		getM3u8FileList();
		if (m3u8List == null) {
			this.stopDown();
			return ;
		} else {
			 mT=new DownloadThreadM3u(listener);				 
			 mT.setPriority(7);
			 mT.start();				 
	    }
        // Once a second, a worker that gave up on a segment is replaced by a new one after
        // re-reading the playlist, whose rewritten entries let it skip finished segments.
        while(!this.pause){
        	 try {
	       			Thread.sleep(1 * 1000);
	       		} catch (Exception e) {
	       			e.printStackTrace();
	       		}
        	 if(mT==null || mT.excep){
        		getM3u8FileList();
        		mT=new DownloadThreadM3u(listener);
 			    mT.setPriority(7);
 			    mT.start();				 
             }
        }
	}
	// 3下载线程2
	class DownloadThreadM3u extends Thread {
		/**
		 * Set when this worker gives up on a segment, telling the loop in downM3u8 to start a
		 * replacement.
		 */
		boolean excep=false;
		private DownloadProgressListener listener;
		public DownloadThreadM3u(DownloadProgressListener listener){
			this.listener = listener;
		}
		@Override
		public void run() {
			for (int i = 0; i < fsize; i++) {
				if (pause) {
					 return ;
				} else {
					String m3u8_pre_url = m3u8List.get(i);
					String original_url = m3u8_pre_url;
					if(m3u8_pre_url.indexOf("http://") != -1 || m3u8_pre_url.indexOf("./")==0){
				      if(m3u8_pre_url.indexOf("./")==0){
						m3u8_pre_url=urlPath.substring(0,urlPath.lastIndexOf("/")+1)+m3u8_pre_url.substring(2);
					  }
					  boolean run_r = loadM3u8(m3u8_pre_url, i, original_url);
					  if (!run_r) {
						// 错误次数超过5次,则重新请求更新*.m3u8文件,再重试
						errorCount++;
						if(errorCount==5){
							// At the fifth failure with checkNetworkInfo returning 0 the download
							// stops and the playlist is kept; otherwise the stored playlist is
							// deleted, so the next start fetches a fresh one, and then the
							// download stops.
							if(UtilTools.checkNetworkInfo(context)==0){
								stopDown();
								return ;
							}
							File file = new File(filePathPrefix + "cache/" + vid + "/" + vid + ".m3u8");
							if (file.exists()) {
								file.delete();
							}
							Log.i(MainActivity.TAG,"error errorCount="+errorCount+";m3u8 file has delete;vid="+vid);
							stopDown();		
						}						
						if(errorCount==10){
							//更新数据库论为暂停，因而触发重新下载
							DBOpenHelper.getInstance(context).updateStatus(vid, 2);
						    FileDownManage.getInstance(context).reStart();
						    Log.i(MainActivity.TAG,"error errorCount="+errorCount+";this has pause and restart down");
						}
						// Returning here ends this worker after one failure; later entries are
						// left for the replacement.
						excep=true;
						return ;
					   }else{
						errorCount=0;
						if (this.listener != null ) {
								this.listener.onDownloadSize(i + 1);
								// csize is the 1-based index of the last finished entry, e.g. 4
								// after entry 3, and is stored to the database right away.
								csize = i + 1;
								todbM3u8();
						}
					}
				 }
			   }
			}
		}
	}
	// 4写入单个ts文件2
	private boolean loadM3u8(String url, int i, String original_url) {
		try {
			HttpURLConnection conn = null;
			FileOutputStream out = null;
			InputStream in = null;
			// Segment i is always stored as cache/<vid>/<i>.ts, so a retry of the same index
			// overwrites the partial file.
			File file = new File(filePathPrefix + "cache/" + vid + "/" + i + ".ts");
			try {
				if(MainActivity.isDebug){
				  Log.i(MainActivity.TAG,"Threadid="+Thread.currentThread().getId()+";"+"第"+i+"个文件; "+"ts url="+url);
				}
				URL mUrl = new URL(url);
				conn = (HttpURLConnection) mUrl.openConnection();
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setConnectTimeout(5 * 1000);
				// Any status but 200 fails the segment without creating a file.
				if (conn.getResponseCode() == 200) {
					in = conn.getInputStream();
					int len = 0;
					out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				Log.i(MainActivity.TAG, "m3u811 down occur error where down ts file|info:file.length=" + file.length()+";Threadid="+Thread.currentThread().getId()+";"+"第"+i+"个文件; "+"ts url="+url);
				e.printStackTrace();
				return false;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					out.close();
				}
			}
			// 判断最后文件长度是否为空
			if (!file.exists() || file.length() == 0) {
				Log.i(MainActivity.TAG,
						"m3u822 down occur error|info:file.length="+ file.length());
				return false;
			}
			String m3u8Path = filePathPrefix
					+ "cache/"+ vid + "/" + vid + ".m3u8";
			String m3u8Content = "";
			// The whole playlist is read and written back with the entry's original text replaced
			// by the local path; this rewrite is what marks the segment as done for later runs.
			BufferedReader br = new BufferedReader(new FileReader(m3u8Path));
			String s = "";
			while ((s = br.readLine()) != null) {
				m3u8Content += s+"\n";
			}
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 替换本地path
			FileWriter fw = new FileWriter(m3u8Path);
			BufferedWriter bw = new BufferedWriter(fw);
			// String.replace swaps every occurrence of the original line text, not only the line
			// at index i.
			m3u8Content = m3u8Content.replace(original_url,"file://" + filePathPrefix
									+ "cache/" + vid + "/" + i + ".ts");
			bw.write(m3u8Content);
			try {
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		} catch (Exception e) {
			Log.i(MainActivity.TAG,"m3u833 down occur error|info:file.length=");
			e.printStackTrace();
			return false;
		}
	}


  //下载Mp43
  private void downMp4(FileDownManage.ListenDownLoadData listenDownLoadData) {
      // 读取数据库的配置的记录
      Map<Integer, Integer> logdata = DBOpenHelper.getInstance(context).getLogData(vid);
      // 将配置记录放入在HashMap中
      data = new ConcurrentHashMap<Integer, Integer>();
      // logdata maps thread id 1..10 to bytes already written in that thread's block.
      if (logdata.size() > 0) {
          for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
              data.put(entry.getKey(), entry.getValue());
          }
      }
      threads = new DownloadThread[10];
      // csize is seeded from the saved offsets only when all ten are present; otherwise the
      // offsets are reset to 0 below.
      if (data.size() == threads.length) {
              // 初始化csize初始化可以在下载过程中比较
              for (int i = 0; i < threads.length; i++) {
                  csize += data.get(i + 1);
              }
      }
      //每条线程下载的大小
      block = (fsize % threads.length) == 0 ? fsize / threads.length : fsize
              / threads.length + 1;
      // block above is fsize divided by ten, rounded up: fsize 1000 gives 100, while fsize 1005
      // gives 101, so thread 10 asks for bytes 909-1009 and its read ends at the end of the
      // stream.
      File dir = new File(filePathPrefix + "cache/");
      if (!dir.exists()) {
          dir.mkdirs();
      }
      File saveFile = new File(dir, vid + ".mp4");
      URL downUrl = null;
      try {
          RandomAccessFile accessFile = new RandomAccessFile(saveFile, "rw");
          if (this.fsize > 0) {
              // The file is pre-sized so each thread can seek to and write its own range; with
              // fsize 0 or less it keeps its current size.
              accessFile.setLength(fsize);
          }
          accessFile.close();
          downUrl = new URL(urlPath);
      } catch (Exception e) {
          e.printStackTrace();
          this.stopDown();
          return;
      }
      // 开始循环各个线程进行下载
      if (data.size() != threads.length) {
          data.clear();
          for (int i = 0; i < threads.length; i++) {
              // 初始化各线程已下载的数据长度为0
              data.put(i + 1, 0);
          }
      }
      for (int i = 0; i < threads.length; i++) {
          int downLength = data.get(i + 1);
          // 该线程未完成下载时，继续下载
          if (downLength < block&& csize < fsize) {
              threads[i] = new DownloadThread(this, downUrl,saveFile, block, data.get(i + 1), i + 1);
              threads[i].setPriority(7);
              threads[i].start();
          } else {
              threads[i] = null;
          }
      }
      // Offsets are saved before waiting so a restart can resume from them.
      DBOpenHelper.getInstance(context).saveLog(vid,data);
      // 循环判断各个线程完成情况，如果没有完成的话循环继续
      boolean isfinished = true;
      // Loops until every started thread reports finished or the download is paused, saving
      // progress and reporting csize once per second.
      while (isfinished && !pause) {
          try {
              Thread.sleep(1000);
          } catch (InterruptedException e) {
              e.printStackTrace();
          }
          // 假定已经完成整个下载过程
          isfinished = false;
          for (int i = 0; i < threads.length; i++) {
              if (threads[i] != null && !threads[i].isFinish()) {
                  isfinished = true;
                  // 假如某个线程下载出现问题，则重启该下载线程
                  if (threads[i].getDownLength() == -1) {
                      threads[i] = new DownloadThread(this, downUrl,saveFile, block, data.get(i + 1), i + 1);
                      threads[i].setPriority(7);
                      threads[i].start();
                  }
              }
          }
          // Progress is saved every tick, so at most about one second of offsets is lost on a
          // stop.
          todbMp4();
          if (listenDownLoadData != null) {
              listenDownLoadData.onDownloadSize(csize);
          }
      }
  }
   // Threads's callback function
   protected synchronized void append(int size) {
       // Both callbacks are synchronized on this downloader because all range threads call them;
       // append adds to csize and update records one thread's offset in data.
       csize += size;
   }
   protected synchronized void update(int threadId, int pos) {
       this.data.put(threadId, pos);
   }
   /**
    * Fetches one of the ten byte ranges; threadId runs from 1 to 10 and downLength is bytes
    * already written in its range.
    */
   class DownloadThread extends Thread {
       boolean finish=false;
	   private URL downUrl;
       private int threadId = -1;
       private int downLength;
       private long block;
       private FileDownLoader downLoader;
       private File saveFile;

       public DownloadThread(FileDownLoader fileDownLoader,URL downUrl, File saveFile, long block,
                             int downLength, int threadId) {
           this.downUrl = downUrl;
           this.saveFile = saveFile;
           this.block = block;
           this.downLoader = fileDownLoader;
           this.threadId = threadId;
           this.downLength = downLength;
       }

       public void run() {
           long doneLength = this.downLength;
           long blockSize = this.block;
           try {
               if (doneLength < blockSize) {
                   HttpURLConnection http = (HttpURLConnection) downUrl.openConnection();
                   http.setConnectTimeout(10 * 1000);
                   http.setRequestMethod("GET");
                   // Example: block 100, thread 3 with 40 bytes done requests bytes=240-299 and
                   // seeks the file to 240.
                   long startPosition = block * (threadId - 1);
                   startPosition = startPosition + downLength;
                   long endPosition = block * threadId - 1;
                   http.setRequestProperty("Range", "bytes="+ startPosition + "-" + endPosition);
                   http.setRequestProperty("Connection", "Keep-Alive");
                   int length = -1;
                   InputStream inStream = http.getInputStream();
                   byte[] buffer = new byte[4096];
                   // A server that ignores Range answers 200 with the whole file: the bytes before
                   // this block are skipped, and the loop below stops at the block's end.
                   long skip = http.getResponseCode() == 200 ? startPosition : 0;
                   while (skip > 0 && (length = inStream.read(buffer, 0, (int) Math.min(buffer.length, skip))) != -1) {
                       skip -= length;
                   }
                   // Mode "rwd" writes each change to the file's content synchronously to the
                   // device.
                   RandomAccessFile threadfile = new RandomAccessFile(this.saveFile, "rwd");
                   threadfile.seek(startPosition);
                   // Each read is capped at the bytes left in the block, so a thread never writes
                   // into its neighbour's range even when the server sends more.
                   while (downLength < block && (length = inStream.read(buffer, 0, (int) Math.min(buffer.length, block - downLength))) != -1) {
                       // On pause the loop breaks but finish is still set, so the watch loop
                       // treats the thread as done.
                       if(pause ){
                   	     break ;
                       }
                       threadfile.write(buffer, 0, length);
                       downLength += length;
                       downLoader.update(threadId, downLength);
                       downLoader.append(length);
                   }
                   threadfile.close();
                   inStream.close();
                   finish=true;
               }
           } catch (Exception e) {
               // -1 marks failure for the watch loop in downMp4; bytes this thread already wrote
               // stay counted in csize and data.
               downLength = -1;
           }
       }
       public boolean isFinish() {
           return finish;
       }

       public long getDownLength() {
           return downLength;
       }
   }


   private void todbM3u8() {
       // For a playlist csize is a segment count, stored through the same update call the
       // single-file path uses for bytes.
       DBOpenHelper.getInstance(context).update(vid, (int)csize);
   }
   private void todbMp4() {
      // 保存部分已下载过的数据，下次可以断点续传
      DBOpenHelper.getInstance(context).updateLog(vid, data);
      DBOpenHelper.getInstance(context).update(vid, (int) csize);
  }
   
   /**
    * Stops this download, marks the video as waiting (status 3), saves progress and lets the
    * manager start the next download.
    */
   private void stopDown(){
	   this.pause = true;
	   DBOpenHelper.getInstance(context).updateStatus(vid, 3);
	   // The list is notified only when CacheActivity's listRight holds entries; the message
	   // carries what 1, arg1 3, arg2 -1 and the status text.
	   if(CacheActivity.listRight!=null && CacheActivity.listRight.size()>0){
   	     CacheActivity.cacheHandler.sendMessage(Message.obtain(CacheActivity.cacheHandler, 1, 3, -1, "等待中"));
       }
	   // Progress is saved before the manager's reStart is called.
	   this.stopTodb();
	   FileDownManage.getInstance(context).reStart();
   }

   public void stopTodb() {
	   // Saves progress for the current type; other types save nothing.
	   if(videoType==1){
    	  this.todbM3u8();
	   }else if(videoType==2){
		  this.todbMp4();
	   }
   }
   
}

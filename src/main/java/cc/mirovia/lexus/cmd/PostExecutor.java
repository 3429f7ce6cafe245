/*
 * Keeps one TCP connection to the device and turns its byte stream into typed Cmd replies.
 * Outgoing commands go through post, and while disconnected they wait in a list that is flushed on
 * connect. Incoming chunks feed a state machine of findFlag, findHead and findBody that can resume
 * across reads. Each complete frame is queued for DataBuildThread, which picks the Cmd_XX_YY class
 * from bytes 2 and 3, calls build, and posts the result on EventBus. The socket callbacks reset
 * the connection flag, close everything and, if a link was up, reconnect after 2 seconds.
 */
package cc.mirovia.lexus.cmd;

import android.os.Handler;
import android.os.Looper;

import cc.mirovia.lexus.Center;
import cc.mirovia.lexus.util.Constant;
import cc.mirovia.lexus.util.O;
import cc.mirovia.lexus.util.UtilMath;
import cc.mirovia.socket.ISocket;
import cc.mirovia.socket.OnSocketConnectListener;
import cc.mirovia.socket.TcpSocketer;

import de.greenrobot.event.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class PostExecutor implements OnSocketConnectListener{
	private static PostExecutor executor;
	private ISocket socket;
	/**
	 * Parse state shared by the find methods: the marker bytes, the header collected so far, the
	 * body length decoded from the header and the body collected so far. resetFind empties them
	 * after each frame.
	 */
	private byte[] flagBytes = new byte[]{};
	private byte[] headBytes = new byte[]{};
	private int bodyLength ;
	private byte[] bodyData = new byte[]{};
	/**
	 * Hands complete frames from the socket callback thread to DataBuildThread.
	 */
	private Queue<byte[]> dataQueue = new ConcurrentLinkedQueue<byte[]>();
	
	private DataBuildThread dataThread ;
	
	/**
	 * Commands posted while disconnected; onSocketConnectSucceed flushes them.
	 */
	private List<TimedCmd> temp = new CopyOnWriteArrayList<PostExecutor.TimedCmd>();
	class TimedCmd{
		long sendTime;
		Cmd cmd;
		int resendIndex;
		TimedCmd(long sendTime,Cmd cmd){
			this.sendTime = sendTime;
			this.cmd = cmd;
			this.resendIndex = 0;
		}
	}
	private boolean isConnected;
	public boolean getIsConnectd(){
		System.out.println(isConnected);
		return isConnected;
	}
	public static PostExecutor getInstance(){
		if(executor==null){
			executor = new PostExecutor();
		}
		return executor;
	}
	
	private PostExecutor(){}
	/**
	 * The old socket is closed and a new one opened to port 2015 on a background thread. The parse
	 * thread is replaced at once, without waiting for the connection.
	 */
	public void connect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(socket!=null){
					socket.close();
				}
				socket =  new TcpSocketer(PostExecutor.this);
				socket.connect(Constant.DEVICE_HOST,2015);
			}
		}).start();
		
		if(dataThread!=null){
			dataThread.close();
		}
		dataThread = new DataBuildThread();
		dataThread.start();
	}
	
	public void close() {
		// Clears Center as well as closing the socket and the parse thread, so a reconnect must
		// call connect again.
		Center.getInstance().clear();
		if(socket!=null){
			socket.close();
		}
		if(dataThread!=null){
			dataThread.close();
		}
	}
	
	public void post(final Cmd cmd) {
		PostExecutor.this.post(new TimedCmd(System.currentTimeMillis(),cmd));
	}

	private void post(final TimedCmd cmd) {
		if(!isConnected){
			// Kept in temp, as in the branch below, and sent once the connect succeeds
			if(temp.size()>50){
				temp.clear();
			}
			temp.add(cmd);
			new Thread(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			}).start();
		}else if(isConnected && cmd.cmd!=null){
			// Counts the sends of this command.
			cmd.resendIndex++;
			socket.send(cmd.cmd.getData());
		}else{
			temp.add(cmd);
			if(temp.size()>50){
				temp.clear();
			}
			temp.add(cmd);
		}
	}
	
	@Override
	public void onSocketConnectSucceed() {
		O.o("socket connect succeed");
		// Set before the flush so that re-posted commands take the send branch instead of being
		// queued again.
		isConnected = true; 
		if(!temp.isEmpty()){
			for (int i = 0; i < temp.size(); i++) {
				PostExecutor.this.post(temp.get(i));
			}
			temp.clear();
		}
		Center.getInstance().loop();
	}

	@Override
	public void onSocketConnectError() {
		O.o("socket connect error");
		// A retry is scheduled only if a link was up, so a failed first connect does not keep
		// retrying by itself.
		if(isConnected){
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			}, 2000);
		}
		isConnected = false;
		close();
	}
	@Override
	public void onSocketPostException() {
		O.o("socket post exception");
		if(isConnected){
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			}, 2000);
		}
		isConnected = false;
		close();
	}
	@Override
	public void onSocketReceiveException() {
		O.o("socket receive exception");
		if(isConnected){
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			}, 2000);
		}
		isConnected = false;
		close();
	}
	@Override
	public void onSocketDataReceived(byte[] data) { 
		// Dispatches each chunk to whichever phase is unfinished, so a frame split across reads
		// resumes where it stopped.
		if(flagBytes.length<2){
			this.findFlag(data);
		}else if(headBytes.length<Cmd.HEAD_LENGTH){
			this.findHead(data);
		}else if(bodyData.length<bodyLength){
			this.findBody(data);
		}else{
			resetFind();
			this.findFlag(data);
		}
	}

	// Looks for the two-byte frame marker, then continues with the header from the marker on
	private void findFlag(byte[] data) {  
		// A byte kept from the previous read is prepended, so EE at the end of one chunk pairs
		// with AA at the start of the next.
		byte[] temp = merge(this.flagBytes,this.flagBytes.length, data, data.length);
		byte before = 0x00;
		int flagIndex = 0;
		for(byte b:temp){
			if(before==Cmd.EE && b==Cmd.AA){
				break;
			}else{
				before = b;
			}
			flagIndex++;
		}
		// No marker found: only the last byte is kept, in case it is the first half of a marker.
		if(flagIndex==temp.length){
			if(data.length>0){
				this.flagBytes = new byte[]{data[data.length-1]};
			}
		}else{
			this.flagBytes = new byte[2];
			System.arraycopy(temp, flagIndex-1, this.flagBytes, 0, 2);
			
			// The remainder starts at EE, one byte before the AA at flagIndex. For example, temp
			// of 10 bytes with AA at index 2 gives 9 bytes from index 1, so the header begins with
			// the marker.
			byte[] newData = new byte[temp.length-flagIndex-1+2];
			System.arraycopy(temp, flagIndex+1-2, newData, 0, newData.length);
			this.findHead(newData);
		}
	}
	// The 12-byte header carries the body length little-endian in bytes 4..7
	private void findHead(byte[] data) {
		if(this.headBytes.length+data.length>=Cmd.HEAD_LENGTH){
			// Takes exactly the bytes still missing; for example, 5 header bytes plus a 20-byte
			// chunk gives readlen 7, and 13 bytes pass on to the body.
			int readlen = (Cmd.HEAD_LENGTH - this.headBytes.length);
			this.headBytes = merge(this.headBytes, this.headBytes.length, data, readlen);
			this.bodyLength = UtilMath.getInt(new byte[]{headBytes[7],headBytes[6],headBytes[5],headBytes[4]});
			byte[] newData = new byte[data.length - readlen];
			System.arraycopy(data, readlen, newData, 0, newData.length);
			// A negative length is treated as a broken frame: state is dropped and the scan starts
			// again for a marker.
			if(this.bodyLength<0){
				this.resetFind();
				this.findFlag(newData);
				return;
			}
			this.findBody(newData);
		}else{
			this.headBytes = merge(this.headBytes, this.headBytes.length, data, data.length);
		}
	}
	private void findBody(byte[] data) {
		// Once the body is complete, header plus body are queued, state is reset and the leftover
		// bytes are scanned for the next marker. In this way one chunk can yield several frames;
		// for example, bodyLength 10 with 4 held and a 9-byte chunk reads 6 and rescans 3.
		if(this.bodyData.length+data.length>=bodyLength){
			int readlen = (this.bodyLength - this.bodyData.length);
			this.bodyData= merge(this.bodyData, this.bodyData.length, data, readlen);
			byte[] completeData = merge(this.headBytes, this.headBytes.length,this.bodyData, this.bodyData.length);
			this.handleCmd(completeData);
			this.resetFind();
			byte[] newData = new byte[data.length - readlen];
			System.arraycopy(data, readlen, newData, 0, newData.length);
			this.findFlag(newData);
		}else{
			this.bodyData = merge(this.bodyData, this.bodyData.length, data, data.length);
		}
	}
	private void resetFind() {
		this.flagBytes = new byte[]{};
		this.headBytes = new byte[]{};
		this.bodyLength = 0;
		this.bodyData = new byte[]{};
	}
	private void handleCmd(byte[] data) {
		// Only queued here; building Cmd objects happens on DataBuildThread, off the socket
		// thread.
		dataQueue.add(data);
	}
	
	/**
	 * Codes become two-digit decimal class names, for example 4, 2 gives
	 * cc.mirovia.lexus.cmd.Cmd_04_02. This is why each Cmd class has a public no-arg constructor.
	 * Unknown codes print the exception and return null, and the frame is then dropped.
	 */
	private Cmd newInstance(int majorIndex,int minorIndex) {
		String mIndex = (majorIndex<10? "0"+majorIndex:""+majorIndex);
		String sIndex = (minorIndex<10? "0"+minorIndex:""+minorIndex);
		String classPackage = "cc.mirovia.lexus.cmd";
		String className = "Cmd_"+mIndex+"_"+ sIndex;
		try {
			String s = classPackage+"."+className;
			return (Cmd) Class.forName(s).getConstructor().newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | 
				IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Copies only the first byte1_len and byte2_len bytes of each array; lengths larger than the
	 * arrays make arraycopy throw.
	 */
	private byte[] merge(byte[] byte1,int byte1_len,byte[] byte2,int byte2_len){
		byte[] temp = new byte[byte1_len + byte2_len];
		System.arraycopy(byte1, 0, temp, 0, byte1_len);
		System.arraycopy(byte2, 0, temp, byte1_len, byte2_len);
		return temp;
	}

	private class DataBuildThread extends Thread{
		/**
		 * Volatile so that close, called from another thread, stops the loop.
		 */
		volatile boolean isLoop = true;
		public void close(){
			isLoop = false;
		}
		@Override
		public void run() {
			super.run();
			// Polls without blocking; the null check covers a poll that finds the queue empty.
			while(isLoop){
				if(dataQueue.peek()!=null){
					byte[] data = dataQueue.poll();
					if(data==null){
						continue;
					}
					// Frames start with EE AA, so bytes 2 and 3 are the major and minor codes.
					int majorIndex = UtilMath.getInt(data[2]);
					int minorIndex = UtilMath.getInt(data[3]);
					if(isFobbiden(majorIndex, minorIndex)){
						continue;
					}
					Cmd cmd = newInstance(majorIndex,minorIndex);
					if(cmd!=null){
						cmd.build(data);
						EventBus.getDefault().post(cmd);
					}
				}
			}
		}
	}

	/**
	 * Only major code 1 is filtered; those frames are never built or posted.
	 */
	private boolean isFobbiden(int majorIndex, int minorIndex) {
		boolean result = false;
		if(majorIndex==1){
			result = true;
		}
		return result;
	}
}

/*
 * Wraps a blocking java.net.Socket. connect blocks the caller, and on success starts a
 * ReceiverThread that reads into one shared buffer and hands a copy of each read to the listener
 * on that thread. post writes under a lock from any thread. close detaches the listener first,
 * then stops the loop and shuts the socket. The Socket is made once in the constructor and nulled
 * by close, so each instance serves one connection.
 */
package cc.mirovia.socket;

import cc.mirovia.lexus.util.O;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpSocket {

    private OnSocketConnectListener connectListener;

    private Socket socket;

    /**
     * 307200 bytes, the most one read can deliver. TCP keeps no message borders, so one callback
     * may hold part of a message or several.
     */
    private byte[] bs = new byte[1024 * 300];

    /**
     * A nested interface with the same name as the package-level one; the constructor takes this
     * nested type.
     */
    public interface OnSocketConnectListener {

        public void onSocketConnectSucceed();

        public void onSocketConnectError();

        /**
         * note
         * 小心：如果是{@link TcpSocket#connect(String, int)},那么返回的是一个新的线程!
         */
        public void onSocketDataReceived(byte[] buffer);

        public void onSocketReceiveException();

        public void onSocketPostException();
    }

    /**
     * Loops until isConnected is cleared. An IOException, end of stream included, is reported and
     * ends the loop.
     */
    class ReceiverThread extends Thread {

        public volatile boolean isConnected = true;

        @Override
        public void run() {
            // The flag is checked only between reads, so a thread blocked in read stops when the
            // socket is shut down, not when the flag is cleared.
            while (isConnected) {
                try {
                    tryToGetInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    isConnected = false;
                    if (connectListener != null) connectListener.onSocketReceiveException();
                    O.o(e.getMessage());
                }
            }
        }
    }

    private ReceiverThread receiverThread;

    public TcpSocket(OnSocketConnectListener listener) {
        socket = new Socket();
        this.connectListener = listener;
    }

    public void connect(String host, int port) {
        try {
            SocketAddress sockaddr = new InetSocketAddress(host, port);

            // Waits up to 5000 ms for the connection; on failure onSocketConnectError is called.
            socket.connect(sockaddr, 5000);
            socket.setKeepAlive(true);
            // 0 means no read timeout, so each read blocks until data, end of stream or an error.
            socket.setSoTimeout(0);

            // Without a listener, no receive loop starts and no data is read. The loop starts
            // before the success callback, so data can arrive on the receiver thread before
            // onSocketConnectSucceed returns.
            if (connectListener != null) {
                startLoop();
                connectListener.onSocketConnectSucceed();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (connectListener != null) connectListener.onSocketConnectError();
        }
    }

    private void startLoop() {
        if (connectListener != null) {
            // Flags any earlier receiver thread to stop before starting a new one.
            closeReceive();
            receiverThread = new ReceiverThread();
            receiverThread.start();
        }
    }

    /**
     * synchronized so writes from several threads don't interleave. Bytes are dropped without
     * notice if the socket is closed or not connected.
     */
    public synchronized void post(byte[] buffer) {
        if (socket != null && !socket.isClosed() && socket.isConnected()) {
            OutputStream out;
            try {
                out = socket.getOutputStream();
                out.write(buffer);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                if (connectListener != null) {
                    connectListener.onSocketPostException();
                    O.o(e.getMessage());
                }
            }
        }
    }

    public void close() {
        // Cleared first, so the EOFException that shutdownInput causes in the receiver is not
        // reported to the listener.
        connectListener = null;
        closeReceive();
        closeSocket();
    }

    private void closeReceive() {
        if (receiverThread != null) {
            receiverThread.isConnected = false;
            receiverThread = null;
        }
    }

    private void closeSocket() {
        try {
            if(socket != null) {
                // Shutting input makes a blocked read return -1, which lets the receiver thread
                // finish.
                socket.shutdownInput();
                socket.shutdownOutput();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    /**
     * Blocks until data arrives. A return of -1 at end of stream is thrown as an EOFException.
     */
    private void tryToGetInputStream() throws IOException {
        InputStream in = socket.getInputStream();
        // Blocks here; len is how many bytes of bs this read filled.
        int len = in.read(bs);
        if (len == -1) throw new EOFException("end of stream");
        if (len != -1 && len > 0) {
            // Copied to its exact length because the next read overwrites bs.
            byte[] newBuf = new byte[len];
            System.arraycopy(bs, 0, newBuf, 0, newBuf.length);
            connectListener.onSocketDataReceived(newBuf);
        }
    }
}

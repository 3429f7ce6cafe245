/*
 * Implements ISocket over AndroidAsync's default AsyncServer, so connect returns at once and every
 * callback runs on that server's thread. On success it keeps the socket, routes incoming data,
 * stream end and socket close to the listener, then reports success. close and send may run on
 * other threads, so the shared fields are volatile.
 */
package cc.mirovia.socket;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

public class TcpSocketer implements ISocket {

    private OnSocketConnectListener socketConnectListener;
    /**
     * Written on the AsyncServer thread and read by send and close on caller threads.
     */
    private volatile AsyncSocket asyncSocket;
    private volatile boolean isClosed;

    public TcpSocketer(OnSocketConnectListener listener) {
        this.socketConnectListener = listener;
    }

    @Override
    public void connect(String host, int port) {
        // Called again on the same instance, a second successful connect replaces asyncSocket
        // without closing the old one.
        AsyncServer.getDefault().connectSocket(host, port, new ConnectCallback() {

            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket socket) {
                if (ex == null && socket != null) {
                    // Set only on success. Until then, send does nothing and close only marks it closed.
                    asyncSocket = socket;
                    // A connect that completes after close is closed at once and not reported.
                    if (isClosed) {
                        socket.close();
                        return;
                    }
                    asyncSocket.setDataCallback(new DataCallback() {
                        @Override
                        public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
                            // getAllByteArray drains all buffers received in this batch into one
                            // array.
                            socketConnectListener.onSocketDataReceived(byteBufferList.getAllByteArray());
                        }
                    });
                    // Stream end and socket close both go to onSocketReceiveException, so one
                    // disconnect may report more than once.
                    asyncSocket.setEndCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            socketConnectListener.onSocketReceiveException();
                        }
                    });
                    asyncSocket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            socketConnectListener.onSocketReceiveException();
                        }
                    });
                    socketConnectListener.onSocketConnectSucceed();
                } else if (!isClosed) {
                    if (ex != null) ex.printStackTrace();
                    socketConnectListener.onSocketConnectError();
                }
            }
        });
    }

    @Override
    public void close() {
        // Unlike TcpSocket.close, the listener is kept, so the closed callback can still report to
        // it.
        isClosed = true;
        if (asyncSocket != null) asyncSocket.close();
    }

    @Override
    public void send(byte[] buffer) {
        // Bytes are dropped without notice when not connected or already closed.
        if (asyncSocket != null && asyncSocket.isOpen()) {
            asyncSocket.write(new ByteBufferList(buffer));
        }
    }
}

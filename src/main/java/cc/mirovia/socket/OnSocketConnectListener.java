/*
 * Callbacks for socket connection results, received data, and receive or send failures.
 */
package cc.mirovia.socket;

public interface OnSocketConnectListener {

    public void onSocketConnectSucceed();
    
    public void onSocketConnectError();

    public void onSocketDataReceived(byte[] buffer);
    
    public void onSocketReceiveException();
    
    public void onSocketPostException();
}

/*
 * Socket operations: connect to a host and port, send bytes, and close.
 */
package cc.mirovia.socket;

public interface ISocket {

    public void send(byte[] buffer);
    
    public void connect(String host, int port);
    
    public void close();
}

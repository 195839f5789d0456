/*
 * Callback with one method, called to signal a requested disconnection.
 */
package push.hubdemo;

public interface OnDisconnectionRequestedListener
{
    void DisconnectionRequested();
}

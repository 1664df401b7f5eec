package se.pelrabex.extensions.messaging;

/**
 * Receiver of push messages.
 */
public interface MessageListener {

    void onMessage(Message message);
}

package se.pelrabex.extensions.messaging;

/**
 * Pub/sub client for server push events, with health flags.
 */
public interface MessageService {

    void subscribe(String topic, MessageListener listener);

    void unsubscribe(String topic, MessageListener listener);

    /** Delivers a message to the topic's listeners. */
    void publish(Message message);

    boolean isOpen();

    boolean isConnectionLost();
}

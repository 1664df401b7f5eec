/*
 * Routes each published message to the listeners subscribed to its topic, in subscription order,
 * on the publishing thread. The open and lost-connection flags are set only from within the
 * package, by ServerConnection, and are merely read here.
 */
package se.pelrabex.store.session;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;

/**
 * In-process topic dispatcher; a server connection feeds it the messages it receives.
 */
public class LocalMessageService implements MessageService {

    private final Map<String, List<MessageListener>> listeners = new ConcurrentHashMap<>();
    private volatile boolean open = true;
    private volatile boolean connectionLost;

    @Override
    public void subscribe(String topic, MessageListener listener) {
        // Copy-on-write lists let publish iterate while other threads subscribe or unsubscribe; a
        // listener added twice is called twice.
        listeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void unsubscribe(String topic, MessageListener listener) {
        List<MessageListener> list = listeners.get(topic);
        if (list != null) {
            list.remove(listener);
        }
    }

    @Override
    public void publish(Message message) {
        // A message on a topic nobody has subscribed to is dropped.
        for (MessageListener l : listeners.getOrDefault(message.getTopic(), List.of())) {
            try {
                l.onMessage(message);
            } catch (RuntimeException ex) {
                // A failing listener is logged, and the remaining listeners still get the message.
                Logger.getLogger(LocalMessageService.class.getName()).log(Level.WARNING, null, ex);
            }
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public boolean isConnectionLost() {
        return connectionLost;
    }

    void setConnectionLost(boolean lost) {
        connectionLost = lost;
    }
}

/*
 * Process-wide publish/subscribe hub: one eagerly created instance keeps a list of listeners, and
 * notify passes a name and payload to each of them in registration order.
 */
package com.allarel.nextpvr;

import java.util.ArrayList;
import java.util.List;

public class EventBus {

    private static EventBus singleton = new EventBus();
    private List<EventBusNotification> interestedParties = new ArrayList<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return singleton;
    }

    public interface EventBusNotification {
        void notify(String notificationName, Object notifiedObject);
    }

    public void addInterestedParty(EventBusNotification interestedParty) {
        // There is no duplicate check, so a party added twice is notified twice;
        // removeInterestedParty removes one occurrence.
        interestedParties.add(interestedParty);
    }

    public void removeInterestedParty(EventBusNotification interestedParty) {
        if (interestedParties.contains(interestedParty)) {
            interestedParties.remove(interestedParty);
        }
    }

    public void notify(String notification, Object object) {
        for (EventBusNotification eventBusNotification : interestedParties) {
            eventBusNotification.notify(notification, object);
        }
    }

    public void RemoveAllListeners() {
        // Replaces the list rather than emptying it, so a notify loop already running finishes
        // over the old listeners.
        interestedParties = new ArrayList<>();
    }

}

// Stand-in for Fabric API's Event: keeps the registered listeners, in order, for the host to call (stubs/).
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    public List<T> listeners() { return Collections.unmodifiableList(listeners); }
}

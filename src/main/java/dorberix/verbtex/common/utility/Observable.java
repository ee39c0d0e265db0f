package dorberix.verbtex.common.utility;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Notifies its observers on every notifyObservers call, on the calling thread. Observers may be
 * added from any thread.
 */
public class Observable {

    private final List<IObserver> observers = new CopyOnWriteArrayList<>();

    public void addObserver(IObserver observer) {
        observers.add(observer);
    }

    public void notifyObservers(Object arg) {
        for (IObserver observer : observers) {
            observer.update(this, arg);
        }
    }
}

package dorberix.verbtex.common.utility;

/**
 * Receives the notifications of an Observable.
 */
public interface IObserver {
    void update(Observable observable, Object arg);
}

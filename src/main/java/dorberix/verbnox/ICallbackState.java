package dorberix.verbnox;

/**
 * Receives the progress step (1 to 6) of a compile run.
 */
public interface ICallbackState {
    void execute(int state);
}

package printapi;

/**
 * What PrintManager.init keeps while the terminal's print service is being bound; it is handed back
 * once the service answers.
 */
public interface InitCallback {
}

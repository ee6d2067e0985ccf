package compass;

/**
 * Receiver of an OrientationProvider's azimuth readings; the provider hands them to the
 * CompassOverlay that implements this.
 */
public interface OrientationListener {
}

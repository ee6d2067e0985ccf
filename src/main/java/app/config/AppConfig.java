/*
 * Holds mutable settings with defaults: buffer size 256, timeout 22, level 1, disabled, index 0.
 */
package app.config;

public final class AppConfig {

	public int bufferSize = 256;
	public int timeout = 22;
	public int level = 1;
	public boolean enabled = false;
	public String label;
	public int index = 0;
	public String[] options;
	
	public AppConfig() {
		super();
	}
	
}

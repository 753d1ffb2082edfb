/* Part of the forum API stand-in (stubs/server): an action's refusal, answered as {"error": code, "msg": msg}. */
package forum;

public class Refused extends RuntimeException {
	final int error;

	public Refused(int error, String msg) {
		super(msg);
		this.error = error;
	}

	public Refused(String msg) {
		this(1, msg);
	}
}

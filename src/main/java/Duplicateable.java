/**
 * Interface implementing copy method for object. 
 */
public interface Duplicateable {
	/**
	 * The parameter is Object, so each implementation has to check and cast the source type
	 * itself.
	 */
	public void copy(Object source);
}

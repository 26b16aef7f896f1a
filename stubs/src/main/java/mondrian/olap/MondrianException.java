// Stand-in for the OLAP engine's MondrianException: only the members this plug-in calls.
package mondrian.olap;

public class MondrianException extends RuntimeException {
  public MondrianException(String message) {
    super(message);
  }

  public MondrianException(String message, Throwable cause) {
    super(message, cause);
  }
}

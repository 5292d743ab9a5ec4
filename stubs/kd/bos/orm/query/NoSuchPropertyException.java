// Stand-in for the ORM's error for a property the entity does not have.
package kd.bos.orm.query;

public class NoSuchPropertyException extends RuntimeException {
    public NoSuchPropertyException(String message) {
        super(message);
    }
}

package c5277_interfaces.instances;

/**
 * A device library that can be run with arguments; the result is its exit code.
 */
public interface Executable {
    int exec(String[] _args) throws Exception;
}

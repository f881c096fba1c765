package macromedia.jdbc.base;

/**
 * One set of parameters of a statement. Each position, numbered from 1, has an input side (1)
 * and an output side (2), and an information entry numbered from 0.
 */
public class BaseParameters {

    private static String footprint = "$Revision:   1.0  $";

    private BaseParameter[][] parameters;

    private BaseParameterInfo[] infos;

    private BaseExceptions exceptions;

    public BaseParameters(int count, BaseExceptions exceptions) {
        parameters = new BaseParameter[count][2];
        infos = new BaseParameterInfo[count];
        this.exceptions = exceptions;
    }

    public int count() {
        return parameters.length;
    }

    /**
     * @param side 1 for the input side, 2 for the output side
     */
    public void set(int index, int side, BaseParameter parameter) throws java.sql.SQLException {
        if (index < 1 || index > parameters.length) {
            throw exceptions.getException(6007, new String[] {String.valueOf(index)});
        }
        parameters[index - 1][side - 1] = parameter;
    }

    public BaseParameter get(int index, int side) {
        return parameters[index - 1][side - 1];
    }

    public BaseParameter getInput(int index) {
        return get(index, 1);
    }

    public BaseParameter getOutput(int index) {
        return get(index, 2);
    }

    public BaseParameterInfo getParameterInfo(int index) {
        return infos[index];
    }

    public void setParameterInfo(int index, BaseParameterInfo info) {
        infos[index] = info;
    }

    /**
     * A copy holding the same parameter objects and information, for a batch entry.
     */
    public BaseParameters copy() {
        BaseParameters copy = new BaseParameters(parameters.length, exceptions);
        for (int i = 0; i < parameters.length; i++) {
            copy.parameters[i] = parameters[i].clone();
        }
        copy.infos = infos.clone();
        return copy;
    }
}

/*
 * Script function getValue(key, default) that resolves both arguments through the evaluator and
 * reads the key's string form from the ValueStore. It returns the stored string as a StringValue,
 * or the resolved default when the store gives null.
 */
package unnamed;

import java.util.List;

public final class GetValueFunction extends NativeFunction {
    public final ValueStore store;

    public GetValueFunction(FunctionContext functionContext, String name, ValueStore store) {
        super(name);
        this.store = store;
    }

    @Override
    public final ScriptValue evaluate(Evaluator evaluator, List<ScriptValue> arguments) {
        ArgumentChecks.checkArity("getValue", 2, arguments);
        ScriptValue paramValue = evaluator.resolve(arguments.get(0));
        ScriptValue defaultValue = evaluator.resolve(arguments.get(1));
        String key = paramValue.asString();
        String value = this.store.getValue(key);
        return value != null ? new StringValue(value) : defaultValue;
    }
}

/*
 * Provider contract that also exposes a Config.
 */
package unnamed;

public interface ConfigProvider extends BaseProvider {
    Config getConfig();
}

package dorberix.verbtex.common.utility;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class JsonUtility {

    private static final ILogger logger = LogManager.getLogger();
    private static final Gson gson = new Gson();

    /**
     * Returns null if the text is null or not valid JSON for the class.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return gson.fromJson(json, cls);
        } catch (JsonParseException e) {
            logger.error(e, "[fromJson] Could not parse: " + json);
            return null;
        }
    }
}

package org.wso2.am.choreo.extensions.core;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

/**
 * Serves the Choreo extension configuration, read once from a JSON settings file.
 */
public class ChoreoExtensionConfigurationService {

    private final ChoreoExtensionConfiguration choreoExtensionConfiguration;

    /**
     * Reads the settings file. Its "tokenHandler" object becomes the token handler configuration;
     * without it the configuration has no token handler section.
     */
    public ChoreoExtensionConfigurationService(Path settingsFile) throws IOException {

        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            JSONObject settings = (JSONObject) new JSONParser(JSONParser.MODE_RFC4627).parse(reader);
            JSONObject tokenHandler = (JSONObject) settings.get("tokenHandler");
            choreoExtensionConfiguration = new ChoreoExtensionConfiguration(
                    tokenHandler == null ? null : new TokenHandlerConfiguration(tokenHandler));
        } catch (ParseException e) {
            throw new IOException("Invalid settings file: " + settingsFile, e);
        }
    }

    public ChoreoExtensionConfiguration getChoreoExtensionConfiguration() {
        return choreoExtensionConfiguration;
    }
}

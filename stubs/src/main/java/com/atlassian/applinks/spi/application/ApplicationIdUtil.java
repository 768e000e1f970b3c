// Stand-in for the application-links SPI's ApplicationIdUtil: an application id derived from its base URL.
package com.atlassian.applinks.spi.application;

import com.atlassian.applinks.api.ApplicationId;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ApplicationIdUtil {
    public static ApplicationId generate(URI baseUrl) {
        return new ApplicationId(UUID.nameUUIDFromBytes(baseUrl.toString().getBytes(StandardCharsets.UTF_8)).toString());
    }
}

// Stands in for the Windows c: drive that MondrianDemo(false) names (Catalog=c:\FoodMart.xml): a
// handler for URLs of protocol "c" that opens c:\X as the local file X at the class-path root of the
// stand-ins (where FoodMart.xml lies). Registered through
// META-INF/services/java.net.spi.URLStreamHandlerProvider.
package com.obsator.pivot.stubs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

public class CDriveUrlHandlerProvider extends URLStreamHandlerProvider {
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!protocol.equalsIgnoreCase("c"))
            return null;
        return new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException {
                String path = u.toExternalForm().substring(2).replace('\\', '/').replaceFirst("^/+", "");
                URL local = CDriveUrlHandlerProvider.class.getClassLoader().getResource(path);
                if (local == null)
                    throw new FileNotFoundException(u.toExternalForm());
                return local.openConnection();
            }
        };
    }
}

/*
 * Each constant loads its own classpath properties file; for example, PROD reads
 * sdk/client/prod.properties. A missing file gives empty Properties rather than an error; only a
 * read failure throws.
 */
package com.fenreren.notify_client.models;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public enum ClientEnvironment {
  DEV, QA, PROD;
  
  public Properties getProperties() {
    Properties props = null;
    
    try (InputStream is = this.getClass().getClassLoader().getResourceAsStream("sdk/client/" + this.name().toLowerCase() + ".properties")) {
      props = new Properties();
      if (is != null) {
        props.load(is);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Properties not found");
    }
    
    return props;
  }
}

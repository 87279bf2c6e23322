/*
 * Maps a named deployment environment and two suffix settings to the connect and SNS base URLs
 * used by the endpoints. The constructor stores the inputs, and resolveDomainSuffix picks a domain
 * suffix and fills both URLs at once. After that, the getters only return the cached values.
 */
package net.talveren.asdk.core.endpoint;

import net.talveren.asdk.core.session.ConfigStore;

public class ServerConfig {
    
    private static final String DEVELOP = "develop";
    private static final String STAGING = "staging";
    private static final String DEVELOP_SANDBOX = "developSandbox";
    private static final String STAGING_SANDBOX = "stagingSandbox";
    private static final String SANDBOX = "sandbox";
    
    private String environment;
    private String domainSuffix;
    private String suffix;
    private String devSuffix;
    private String connectUrl;
    private String snsUrl;
    
    public ServerConfig() {
        // Reads developmentMode, serverUrlSuffix and serverUrlDevSuffix from ConfigStore, passing
        // "dev" as the fallback for the last one.
        this(ConfigStore.get("developmentMode"),
            ConfigStore.get("serverUrlSuffix"), 
            ConfigStore.get("serverUrlDevSuffix", "dev"));
    }
    
    public ServerConfig(String environment, String suffix, String devSuffix) {
        this.environment = environment;
        this.suffix = suffix;
        this.devSuffix = devSuffix;
        resolveDomainSuffix();
    }         
    
    private void resolveDomainSuffix() {
        // A missing environment is treated as sandbox, which also keeps the equals calls below
        // from failing on null.
        if (environment == null) {
            environment = SANDBOX;
        }
        
        if (environment.equals(DEVELOP)) {
            domainSuffix = "-dev-"+ suffix + "." + devSuffix;
        } else if (environment.equals(DEVELOP_SANDBOX)) {
            domainSuffix = "-sb-dev-" + suffix + "." + devSuffix;
        } else if (environment.equals(STAGING_SANDBOX)) {
            domainSuffix = "-sb-" + suffix;
        } else if (environment.equals(STAGING)) {
            domainSuffix = "-" + suffix;
        } else if (environment.equals(SANDBOX)) {
            domainSuffix = "-sb";
        } else {
            domainSuffix = "";
        }
        
        getConnectUrl();
        getSnsUrl();
    }

    public String getConnectUrl() {
    	if (connectUrl == null) {
        	if (environment.equals(DEVELOP)) {
        		connectUrl = "https://connect" + domainSuffix + ".platform-dev.example";
        	} else {
        		connectUrl = "https://connect" + domainSuffix + ".platform.example";
        	}
    	}
        return connectUrl;
    }

    public String getSnsUrl() {
    	if (snsUrl == null) {
            if (environment.equals(DEVELOP)) {
            	snsUrl = "https://sns" + domainSuffix + ".platform-dev.example";
            } else {
            	snsUrl = "https://sns" + domainSuffix + ".platform.example";
            }
    	}
        return snsUrl;
    }

}

package kd.bos.license;

/**
 * The address of the licence cloud and this product's client credentials for it. They are
 * settings of the deployment, read from the system properties cloud.server.url, cloud.client.id
 * and cloud.client.secret when the class is first used; none is written into the code.
 */
public final class NextCloud {

    /**
     * Each value is null when its property is unset at class load. Setting a property later has no
     * effect, since the values are read only once.
     */
    public static final String CLOUD_URL = System.getProperty("cloud.server.url");

    public static final String CLIENT_ID = System.getProperty("cloud.client.id");

    public static final String CLIENT_SECRET = System.getProperty("cloud.client.secret");

    private NextCloud() {
    }
}

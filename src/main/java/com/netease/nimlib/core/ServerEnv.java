/*
 * Static queries over the environment set in EnvConfig and the ServerAddresses held by
 * NimClientContext. Each address check tolerates a missing ServerAddresses. The two cipher getters
 * fall back to RSA and RC4 when nothing is configured. Environment2 holds a one-letter code for
 * each environment, plus its server address and lbs, image, test and probe URLs.
 */
package com.netease.nimlib.core;

import android.text.TextUtils;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.push.packet.asymmetric.AsymmetricType;
import com.netease.nimlib.push.packet.symmetry.SymmetryType;
import com.netease.nimlib.sdk.ServerAddresses;

public final class ServerEnv
{
  public static boolean isTestEnv()
  {
    return EnvConfig.environment == ServerEnv.Environment2.TEST;
  }

  public static boolean isPreRelEnv() {
    return EnvConfig.environment == ServerEnv.Environment2.PRE_REL;
  }

  public static boolean hasServerAddresses() {
    return NimClientContext.getServerAddresses() != null;
  }

  public static boolean hasNegoKeyParts() {
    ServerAddresses addresses = NimClientContext.getServerAddresses();
    // True only when both key parts are non-empty; a null or empty part counts as absent.
    return (addresses != null) && (!TextUtils.isEmpty(addresses.negoKeyEncaKeyParta)) && (!TextUtils.isEmpty(addresses.negoKeyEncaKeyPartb));
  }

  public static boolean hasModule() {
    ServerAddresses addresses = NimClientContext.getServerAddresses();
    return (addresses != null) && (!TextUtils.isEmpty(addresses.module));
  }

  public static AsymmetricType getNegoKeyType() {
    ServerAddresses addresses = NimClientContext.getServerAddresses();
    if ((addresses != null) && (addresses.negoKeyNeca != null)) {
      return addresses.negoKeyNeca;
    }
    return AsymmetricType.RSA;
  }

  public static SymmetryType getCommSymmetryType() {
    ServerAddresses addresses = NimClientContext.getServerAddresses();
    if ((addresses != null) && (addresses.commEnca != null)) {
      return addresses.commEnca;
    }
    return SymmetryType.RC4;
  }

  /**
   * Maps the environment code to a number: "t" gives 1, "p" gives 2, and "r" or any other code
   * gives 3. EnvConfig.environment must be non-null, because its code field is read here.
   */
  public static int getEnvCode() {
    if (EnvConfig.environment.code.equals("t"))
      return 1;
    if (EnvConfig.environment.code.equals("p"))
      return 2;
    if (EnvConfig.environment.code.equals("r")) {
      return 3;
    }
    return 3;
  }

  public static boolean isTestServer() {
    // The test flag is read only after hasServerAddresses has returned true, so a missing
    // ServerAddresses yields false.
    return (hasServerAddresses()) && (NimClientContext.getServerAddresses().test);
  }

  enum Environment2
  {
    /**
     * Constructor arguments in order are code, serverAddress, lbsUrl, imageUrl, testUrl and
     * probeUrl; getEnvCode matches on the first of these.
     */
    TEST("t", "staging.chat.example:2000", "https://staging.chat.example/lbs/conf.jsp", "https://staging.chat.example/1.gif",
        "https://staging4.chat.example/test", "https://staging6.chat.example:8012/"),
    PRE_REL("p", "203.0.113.10:8081", "https://staging.chat.example/lbsrc/conf.jsp",
        "https://staging.chat.example/1.gif", "https://staging4.chat.example/test",
        "https://staging6.chat.example:8012/"),
    REL("r", "gateway.chat.example:8080", "https://balance.chat.example/lbs/conf.jsp", "https://report.chat.example/1.gif",
        "https://staging4.chat.example/test", "https://staging6.chat.example:8012/");

    String code;
    String serverAddress;
    String lbsUrl;
    String imageUrl;
    String testUrl;
    String probeUrl;

    private Environment2(String code, String serverAddress, String lbsUrl, String imageUrl, String testUrl, String probeUrl) {
      this.code = code;
      this.serverAddress = serverAddress;
      this.lbsUrl = lbsUrl;
      this.imageUrl = imageUrl;
      this.testUrl = testUrl;
      this.probeUrl = probeUrl;
    }

    public final String getServerAddress() {
      return serverAddress;
    }

    public final String getLbsUrl() {
      return lbsUrl;
    }

    public final String getImageUrl() {
      return imageUrl;
    }

    public final String getTestUrl() {
      return testUrl;
    }

    public final String getProbeUrl() {
      return probeUrl;
    }
  }
}

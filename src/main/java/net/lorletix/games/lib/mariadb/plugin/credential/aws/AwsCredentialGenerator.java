/*
 * Builds an RDS IAM authentication token once, in the constructor, and hands it out with the user
 * name as a Credential. Credentials come from the accessKeyId and secretKey options when both are
 * set, otherwise from the SDK default provider chain. The region comes from the region option or,
 * failing that, the default region chain. The token is generated for the given host and port, so
 * getToken() returns the same value for the object's whole lifetime.
 */
package net.lorletix.games.lib.mariadb.plugin.credential.aws;

import java.util.Properties;

import net.lorletix.games.lib.mariadb.HostAddress;
import net.lorletix.games.lib.mariadb.plugin.Credential;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;
import software.amazon.awssdk.services.rds.RdsUtilities;
import software.amazon.awssdk.services.rds.model.GenerateAuthenticationTokenRequest;

/** Compute AWS IAM credential */
public class AwsCredentialGenerator {

  /**
   * Fixed at construction; nothing in this class regenerates it, so a long-lived instance keeps
   * returning the first token.
   */
  private final String authenticationToken;
  private final String userName;

  public AwsCredentialGenerator(
      Properties nonMappedOptions, String userName, HostAddress hostAddress) {
    this.userName = userName;
    String accessKeyId = nonMappedOptions.getProperty("accessKeyId");
    String secretKey = nonMappedOptions.getProperty("secretKey");
    String region = nonMappedOptions.getProperty("region");

    AwsCredentialsProvider credentialsProvider;
    // A missing key or a missing secret, even with the other present, falls back to the default
    // provider chain rather than using partial static credentials.
    if (accessKeyId == null || secretKey == null) {
      credentialsProvider = DefaultCredentialsProvider.builder().build();
    } else {
      credentialsProvider =
          StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretKey));
    }

    RdsUtilities utilities =
        RdsUtilities.builder()
            .credentialsProvider(credentialsProvider)
            .region(
                (region != null)
                    ? Region.of(region)
                    : new DefaultAwsRegionProviderChain().getRegion())
            .build();
    // The same provider is set on the utilities and again on this request, along with the user
    // name and the host and port from hostAddress.
    authenticationToken =
        utilities.generateAuthenticationToken(
            (GenerateAuthenticationTokenRequest.Builder builder) ->
                builder
                    .username(userName)
                    .hostname(hostAddress.host)
                    .port(hostAddress.port)
                    .credentialsProvider(credentialsProvider));
  }

  /**
   * Each call wraps the stored token in a new Credential.
   */
  public Credential getToken() {
    return new Credential(userName, authenticationToken);
  }
}

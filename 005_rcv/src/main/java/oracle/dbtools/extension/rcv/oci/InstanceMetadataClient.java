/*
 * Fetches instance metadata with one GET to a fixed metadata endpoint, sending a bearer
 * Authorization header. The shared static HttpClient has a 10-second connect timeout, and the
 * response is returned without any status check.
 */
package oracle.dbtools.extension.rcv.oci;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class InstanceMetadataClient {
  private static final String url = "http://169.254.169.254/opc/v2/instance/";
  private static final String bearerToken = "Oracle";

  private static HttpClient client = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10))
      .build();

  public static HttpResponse<String> getInstanceMetadataResponse() throws IOException, InterruptedException {
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(url))
        .header("Authorization", "Bearer " + bearerToken)
        .build();

    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

    return response;
  }
}

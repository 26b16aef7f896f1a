/*
 * Manages per-appKey JWT settings and issues and verifies HMAC tokens. Each appKey's settings,
 * including `secret`, `expire`, `algorithm` and `userKey`, are stored as one JSON file under the
 * repository's etc `token` folder, and `genPath` maps the key to that file. `update`, `content`
 * and the ACL endpoints read or write that file through `FileService`. `genToken` checks a
 * caller's secret against the stored one and signs a token whose claim holds the username.
 * `token2Value` later verifies such a token and recovers the claim value. Both of these read the
 * file as the system user.
 */
package com.dallerix.modeler;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.dallerix.modeler.auth.FileService;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import mondrian.util.JacksonUtil;
import mondrian.util.TokenQuery;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.enunciate.jaxrs.ResponseCode;
import org.codehaus.enunciate.jaxrs.StatusCodes;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.platform.api.repository2.unified.webservices.RepositoryFileAclDto;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.repository2.ClientRepositoryPaths;

@Path("/datafor-modeler/api/token")
public class TokenResource implements TokenQuery {

  /**
   * Used in place of any null or empty appKey, so a request without a key works on `DEFAULT.json`.
   */
  public static final String DEFAULTAPPKEY = "DEFAULT";

  /**
   * Every appKey file sits directly inside this folder; `genPath` refuses any name that contains a
   * path separator.
   */
  public static final String parentFolderPath =
      ClientRepositoryPaths.getEtcFolderPath() + "/" + "token";

  private static String prepareAppKey(String appKey) {
    if (appKey == null || "".equals(appKey)) {
      appKey = DEFAULTAPPKEY;
    }
    return appKey;
  }

  protected static final Log logger = LogFactory.getLog(TokenResource.class);

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/update")
  public String update(String conf) {
    JSONObject json = new JSONObject();
    try {
      JSONObject config = new JSONObject(conf);
      String id = prepareAppKey(config.optString("appKey"));
      FileService fileService = FileService.instance();
      fileService.saveFile(genPath(id), id, id, true,
          IOUtils.toInputStream(config.toString(), "UTF-8"));
      json.put("success", true);
      json.put("msg", "success");
    } catch (Exception e) {
      // The inner catch only guards the `put` calls, so the method still returns a JSON string.
      try {
        json.put("success", false);
        json.put("msg", e.getMessage());
      } catch (JSONException e1) {
      }
    }

    return json.toString();
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/content")
  public String content(@QueryParam("appKey") String id) throws JSONException {
    JSONObject json = new JSONObject();
    id = prepareAppKey(id);

    try {
      FileService fileService = FileService.instance();
      json = fileService.getFileByPath(genPath(id));
      json.put("success", true);
    } catch (Exception e) {
      json.put("success", false);
      json.put("msg", e.getMessage());

    }

    return json.toString();
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/generate")
  public String genToken(@FormParam("appKey") String id, @FormParam("secret") String secret,
      @FormParam("username") String username) {
    JSONObject json = new JSONObject();
    if (secret == null || "".equals(secret)) {
      try {
        json.put("success", false);
        json.put("msg", "secret can not be empty");
        return json.toString();
      } catch (JSONException e) {
      }
    }
    if (username == null || "".equals(username)) {
      try {
        json.put("success", false);
        json.put("msg", "username can not be empty");
        return json.toString();
      } catch (JSONException e) {
      }
    }
    id = prepareAppKey(id);
    try {
      final InputStream[] inputStream = new InputStream[1];
      final String finalId = id;
      // The file is read with system privileges, so the caller needs no repository rights on it;
      // the one-element array carries the stream out of the anonymous class.
      SecurityHelper.getInstance().runAsSystem(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          FileService fileService = FileService.instance();
          inputStream[0] = fileService.fetchInputStream(genPath(finalId));
          return null;
        }
      });
      if (inputStream[0] == null) {
        json.put("success", false);
        json.put("msg", "appKey does not exist");
        return json.toString();
      }
      JSONObject config = new JSONObject(IOUtils.toString(inputStream[0]));
      String rightSecret = config.optString("secret");
      // The secret is compared with plain `equals`, and a mismatch gives a generic message.
      if (!secret.equals(rightSecret)) {
        json.put("success", false);
        json.put("msg", "param is not right");
        return json.toString();
      }
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.SECOND, config.optInt("expire"));
      String algorithm = config.optString("algorithm", "HS256");
      // Only HS names are accepted here; an unknown name that starts with "HS", such as "HS999",
      // still signs with HS256 in `gainAlgorithm`.
      if (!algorithm.startsWith("HS")) {
        json.put("success", false);
        json.put("msg", "only support HS256,HS384,HS512");
        return json.toString();
      }
      Algorithm algo = gainAlgorithm(algorithm, secret);

      // The claim name comes from `userKey` and defaults to "username"; e.g. with `userKey` "uid"
      // the token carries `{"uid": username, "exp": ...}`.
      String token = JWT.create().withHeader(new HashMap<String, Object>())
          .withClaim(config.optString("userKey", "username"), username)
          .withExpiresAt(calendar.getTime()).sign(algo);
      json.put("success", true);
      json.put("token", token);
      json.put("expire", config.optInt("expire"));
    } catch (Exception e) {
      try {
        json.put("success", false);
        json.put("msg", e.getMessage());
      } catch (JSONException e1) {
      }
      return json.toString();
    }

    return json.toString();
  }

  /**
   * Decodes a Base64 X.509 public key; `gainECPublicKey` does the same with the EC key factory.
   */
  private static RSAPublicKey gainRSAPublicKey(String pubKey)
      throws NoSuchAlgorithmException, InvalidKeySpecException {
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(pubKey));
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    return (RSAPublicKey) keyFactory.generatePublic(keySpec);
  }

  private static ECPublicKey gainECPublicKey(String pubKey)
      throws NoSuchAlgorithmException, InvalidKeySpecException {
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(pubKey));
    KeyFactory keyFactory = KeyFactory.getInstance("EC");
    return (ECPublicKey) keyFactory.generatePublic(keySpec);
  }

  /**
   * HS names use the string as an HMAC secret. RS and ES names treat it as a Base64 public key,
   * which is enough for `JWT.require` to verify. Any unrecognised name falls back to HS256.
   */
  private static Algorithm gainAlgorithm(String algorithm, String secret)
      throws NoSuchAlgorithmException, InvalidKeySpecException, IllegalArgumentException {
    Algorithm algo;
    switch (algorithm) {
      case "HS256":
        algo = Algorithm.HMAC256(secret);
        break;
      case "HS384":
        algo = Algorithm.HMAC384(secret);
        break;
      case "HS512":
        algo = Algorithm.HMAC512(secret);
        break;
      case "RS256":
        algo = Algorithm.RSA256(gainRSAPublicKey(secret));
        break;
      case "RS384":
        algo = Algorithm.RSA384(gainRSAPublicKey(secret));
        break;
      case "RS512":
        algo = Algorithm.RSA512(gainRSAPublicKey(secret));
        break;
      case "ES256":
        algo = Algorithm.ECDSA256(gainECPublicKey(secret));
        break;
      case "ES384":
        algo = Algorithm.ECDSA384(gainECPublicKey(secret));
        break;
      case "ES512":
        algo = Algorithm.ECDSA512(gainECPublicKey(secret));
        break;
      default:
        algo = Algorithm.HMAC256(secret);
        break;
    }
    return algo;
  }

  @GET
  @Path("/acl")
  @Produces({MediaType.APPLICATION_JSON})
  @StatusCodes({
      @ResponseCode(code = 200, condition = "Returns the requested file permissions in xml or json format"),
      @ResponseCode(code = 500, condition = "File failed to be retrieved. This could be caused by an invalid path, or the file does not exist.")})
  public String doGetAcl(@QueryParam("appKey") String id) {
    id = prepareAppKey(id);
    FileService fileService = FileService.instance();
    RepositoryFileAclDto acl = fileService.doGetFileAcl(genPath(id));
    if (acl == null) {
      JSONObject result = new JSONObject();
      try {
        result.put("success", false);
        result.put("responseCode", 410);
      } catch (JSONException e) {
      }
      return result.toString();
    }
    return JacksonUtil.toJson(acl);
  }

  @PUT
  @Path("/acl")
  @Consumes({MediaType.APPLICATION_JSON})
  public String doSetAcl(@QueryParam("appKey") String id, String json) {
    id = prepareAppKey(id);
    JSONObject result = new JSONObject();
    try {
      RepositoryFileAclDto acl = JacksonUtil.readValue(json,
          new TypeReference<RepositoryFileAclDto>() {
          });
      try {
        FileService fileService = FileService.instance();
        fileService.setFileAcls(genPath(id), acl);
        result.put("success", true);
        result.put("responseCode", 200);
      } catch (FileNotFoundException e) {
        result.put("success", false);
        result.put("responseCode", 410);
      } catch (Exception e) {
        result.put("success", false);
        result.put("responseCode", 500);
      }

    } catch (Exception e) {
      try {
        result.put("msg", e.getMessage());
        result.put("success", false);
        result.put("responseCode", 400);
      } catch (JSONException e1) {
      }
    }
    return result.toString();
  }

  /**
   * Unescaping first keeps existing entities from being escaped twice; e.g. "a&amp;b" unescapes to
   * "a&b" and escapes back to "a&amp;b".
   */
  public String safeEscapeHtml(String html) {
    return StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(html));
  }

  /**
   * Throws `IllegalArgumentException` for a null name or one with a separator; callers catch it
   * and report its message as "invalid appKey".
   */
  private String genPath(String name) {
    if (name == null || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
      throw new IllegalArgumentException("invalid appKey");
    }
    name = safeEscapeHtml(name);
    // Checked again because unescaping entities in the input can produce a separator that the
    // first check did not see.
    if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
      throw new IllegalArgumentException("invalid appKey");
    }
    return parentFolderPath + "/" + name + ".json";
  }

  /**
   * Verifies the signature and any expiry claim, then returns the named claim as a string; a
   * missing claim is returned without a check for absence.
   */
  private static String analysisToken(String token, String secret, String algorithm, String userKey)
      throws JWTVerificationException, NoSuchAlgorithmException, IllegalArgumentException,
      InvalidKeySpecException {
    Algorithm algo = gainAlgorithm(algorithm, secret);
    JWTVerifier jwtVerifier = JWT.require(algo).build();
    DecodedJWT decodedJWT = jwtVerifier.verify(token);
    Claim username = decodedJWT.getClaim(userKey);
    return username.asString();

  }

  @Override
  public String token2Value(String appKey, String token) {
    final InputStream[] inputStream = new InputStream[1];
    final String finalId = appKey;
    try {
      SecurityHelper.getInstance().runAsSystem(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          FileService fileService = FileService.instance();
          inputStream[0] = fileService.fetchInputStream(genPath(finalId));
          return null;
        }
      });
      if (inputStream[0] == null) {
        logger.error("token appKey:" + appKey + " not found");
        return null;
      }
      JSONObject config = new JSONObject(IOUtils.toString(inputStream[0]));
      String secret = config.optString("secret");
      String algorithm = config.optString("algorithm", "HS256");
      String userKey = config.optString("userKey", "username");
      return analysisToken(token, secret, algorithm, userKey);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

  }
}

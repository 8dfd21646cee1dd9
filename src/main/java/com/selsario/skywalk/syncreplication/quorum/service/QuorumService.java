/*
 * Registers this array and its sync replication groups with a quorum witness over HTTPS, and
 * reads, updates and deletes their status there. Each public operation fills a header map and, for
 * POST and PUT, a parameter map, fetches a token first when the cached one is blank, and then
 * calls invokeQuorumRequest. That method builds the URL from the stored quorum host, sends through
 * invoke, turns status codes into SyncRepException and parses the body into a string map. getToken
 * signs a JWT with the array's private key and exchanges it at the "token" endpoint. The result
 * sits in the static authorizationToken shared by every call; registerArray blanks it, and a 401
 * reply refreshes it once.
 */
package com.selsario.skywalk.syncreplication.quorum.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ssl.CertificateUtil;
import com.selsario.skywalk.ssl.SslConstant;
import com.selsario.skywalk.ssl.SslFunction;
import com.selsario.skywalk.ssl.service.SslService;
import com.selsario.skywalk.syncreplication.dao.SyncRepQuorumDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;
import com.selsario.skywalk.syncreplication.service.SyncRepException;
import com.selsario.skywalk.syncreplication.service.SyncRepException.SyncRepErrorCode;
import com.selsario.skywalk.upgrade.Version;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("quorumService")
@RemotingDestination
public class QuorumService  extends BaseZFSService implements IQuorumService{

	
	 /**
	  * Passed as both of the first two timeout arguments to sslService.getHttpClientInstance, so
	  * the client built in invoke uses one value for both.
	  */
	 @Value("${syncrep.quorum.connect.timeout.seconds}")
	private int quorumConnectTimeoutSeconds;
	 
	 @Value("${syncrep.quorum.endpoint.suffix}")
	 private String quorumEndpointSuffix;
	 
	 @Value("${syncrep.quorum.version}")
	 private String quorumVersion;
	 
	 /**
	  * Kept as a String because it is only concatenated into the URL, never parsed.
	  */
	 @Value("${syncrep.quorum.port}")
	 private String quorumPort;
	 
	 
	 
	@Autowired
	private SslService sslService;
	
	@Autowired
	private ClusterService clusterService;
	
	@Autowired
	private SyncRepQuorumDao syncRepQuorumDao;
	
	/**
	 * Reads the private key that signs the JWT and resolves the certificate file whose public key
	 * is sent at registration.
	 */
	private final SslFunction sslFunc = new SslFunction();

	
	public final String CONTENT_TYPE_VALUE = "application/json";
	public final String CONTENT_TYPE = "Content-Type";
	public final String SEPERATOR = "/";
	/**
	 * Header that carries the signed JWT on the token request; invokeQuorumRequest also uses its
	 * presence to recognise a token request and skip the 401 retry.
	 */
	public final String SUBJECT_TOKEN = "subjecttoken";
	public final String SUBJECT_TOKEN_TYPE = "subject_token_type";
	public final String SUBJECT_TOKEN_TYPE_VALUE = "urn:ietf:params:oauth:token-type:jwt";
	public final String GRANT_TYPE_VALUE = "urn:ietf:params:oauth:grant-type:token-exchange";
	public final String GRANT_TYPE = "grant_type";
	/**
	 * Header key whose value invokeQuorumRequest fills with a fresh token when the caller left it
	 * blank.
	 */
	public final String AUTHORIZATION = "Authorization";
	/**
	 * Singular path used for status calls on one array, e.g. "array/<guid>", while registration
	 * posts to ARRAYS.
	 */
	public final String ARRAY = "array";
	public final String ARRAYS = "arrays";
	/**
	 * Singular path for status calls on one group, "srg/<id>"; SRGS is the registration path.
	 */
	public final String SRG = "srg";
	public final String SRGS = "srgs";
	/**
	 * Body field holding the group generation: "1" at registration and previous plus one on each
	 * update.
	 */
	public final String GEN_ID = "genID";
	
	public static final Version version = new Version("1.0");
	
	
	/*
	 * cached quorum authorization token, fetched on demand
	 */
	public static volatile String authorizationToken ;

	
	
	
	/**
	 * Sends one request and returns its response with the body already buffered in memory. All
	 * headers are copied; urlParameters become a JSON body only for POST and PUT, and GET and
	 * DELETE ignore them. A method outside these four hits the default branch and returns null.
	 * Any failure is logged and rethrown as SyncRepException.
	 */
	private CloseableHttpResponse invoke(String url, HttpMethod httpMethod, Map<String,String> requestHeader, Map<String, Object> urlParameters) {

		
		// A new client is built for every call and closed in the finally block, so no connection
		// is reused between calls.
		CloseableHttpClient httpClient = sslService.getHttpClientInstance(quorumConnectTimeoutSeconds, quorumConnectTimeoutSeconds,
				false, true);
		HttpPost postRequest = null;
		HttpGet getRequest = null;
		HttpPut putRequest = null;
		HttpDelete deleteRequest = null;
		CloseableHttpResponse httpResponse = null;
		String jsonStr = null;
		StringEntity entity = null;
		try {
			switch (httpMethod) {
			
			case GET:
				getRequest = new HttpGet(url);
				for (Map.Entry<String, String> header : requestHeader.entrySet()) {
					getRequest.addHeader(header.getKey(), header.getValue());
				}
				httpResponse = httpClient.execute(getRequest);
				break;
			case POST:
				postRequest = new HttpPost(url);

				for (Map.Entry<String, String> header : requestHeader.entrySet()) {
					postRequest.addHeader(header.getKey(), header.getValue());
				}

				// A null map sends no body, while an empty map, as getToken passes, is serialised
				// as "{}".
				if (urlParameters != null) {
					ObjectMapper om = new ObjectMapper();
					jsonStr = om.writeValueAsString(urlParameters);
					entity = new StringEntity(jsonStr);
					postRequest.setEntity(entity);
					

				}

				httpResponse = httpClient.execute(postRequest);
				break;
				
			case PUT:
				putRequest = new HttpPut(url);

				for (Map.Entry<String, String> header : requestHeader.entrySet()) {
					putRequest.addHeader(header.getKey(), header.getValue());
				}

				if (urlParameters != null) {
					ObjectMapper om = new ObjectMapper();
					jsonStr = om.writeValueAsString(urlParameters);
					entity = new StringEntity(jsonStr);
					putRequest.setEntity(entity);
					

				}

				httpResponse = httpClient.execute(putRequest);
				break;
				
			case DELETE:
				deleteRequest = new HttpDelete(url);
				for (Map.Entry<String, String> header : requestHeader.entrySet()) {
					deleteRequest.addHeader(header.getKey(), header.getValue());
				}

				httpResponse = httpClient.execute(deleteRequest);
				break;

			default:
				break;
			}
			// the response is closed below, before the callers read its body: read it now
			if (httpResponse != null && httpResponse.getEntity() != null) {
				httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
			}
			

		} catch (Exception e) {
			logger.error("Error while executing quorum request ",e);
			throw new SyncRepException("Error while executing quorum request ",e);

		}finally {
			// Failures while releasing or closing are swallowed so they cannot replace the
			// returned response or the exception already thrown.
			try {
				if (postRequest != null) {
					postRequest.releaseConnection();
				}
				if (getRequest != null) {
					getRequest.releaseConnection();
				}
				if (putRequest != null) {
					putRequest.releaseConnection();
				}
				if (deleteRequest != null) {
					deleteRequest.releaseConnection();
				}
				
			} catch (Exception e) {

			}
			try {
				if (httpResponse != null) {
					httpResponse.close();
				}
				

				if (httpClient != null) {
					httpClient.close();
				}
			} catch (Exception e) {
			}
		}

		
		// The response is closed by now; callers can still read its status line and the buffered
		// entity, but nothing that needs the open connection.
		return httpResponse;
	}
	
	/*
	 * method to make quorum api request 
	 * it handles all response error codes by throwing syncrep exception 
	 */
	private  Map<String,String> invokeQuorumRequest(String url_suffix, HttpMethod httpMethod, Map<String,String> requestHeader, Map<String, Object> requestParameters){
		CloseableHttpResponse response = null;
		Map<String,String> responseMap = new HashMap<String,String>();
		String errorMsg = "";
		try {
			
			// The quorum host is read from the DAO on every call, so a configuration change
			// applies to the next request without a restart.
			SyncRepQuorumConfig config = getSyncrepQuorumDetails();
			if(config == null){
				throw new SyncRepException("Quorum witness is not configured. Please configure quorum to proceed.", SyncRepErrorCode.QUORUM_NOT_CONFIGURED);
			}
			
			String url = "https://"+config.getHostName()+":"+quorumPort+"/"+quorumEndpointSuffix+"/"+quorumVersion+"/"+ url_suffix;
			
			// Only a header that is present but blank is filled here; a request without the
			// Authorization key, such as registration or the token request itself, goes out with
			// no token.
			if (requestHeader.containsKey(AUTHORIZATION) && StringUtil.isWhite(requestHeader.get(AUTHORIZATION))) {
				requestHeader.put(AUTHORIZATION, getToken());
			}
			response = invoke(url, httpMethod, requestHeader, requestParameters);
			int statusCode = response.getStatusLine().getStatusCode();
			
			// Header names and parameter keys are logged, not their values, so the token and the
			// passPhrase do not reach the log.
			logger.info("Request url: {}",url);
			logger.info("Request header: {}",requestHeader.keySet());
			logger.info("Request parameters: {}",requestParameters == null ? null : requestParameters.keySet());
			logger.info("Response status code: {}",statusCode);
			
			// 200 and 201 fall through to parsing, 401 may retry once, and each other status ends
			// in a SyncRepException.
			switch (statusCode) {
			
				case 200:
					break;
				
				case 401:
				{
					// Only the token request carries SUBJECT_TOKEN, so a rejected token exchange
					// fails here instead of calling getToken again and looping.
					if (requestHeader.containsKey(SUBJECT_TOKEN)) {
						throw new SyncRepException("Quorum rejected the authorization token request.");
					}
					//token expired case: regenerate token and retry once
					logger.error("Quorum authorization token expired. Regenerating token...");
					// getToken also replaces the shared authorizationToken, so later calls reuse
					// the new token; the request is sent once more, and a retry status other than
					// 200 or 201 fails with that status.
					String token = getToken();
					requestHeader.put(AUTHORIZATION, token);
					response = invoke(url, httpMethod, requestHeader, requestParameters);
					int retryStatusCode = response.getStatusLine().getStatusCode();
					if (retryStatusCode != 200 && retryStatusCode != 201) {
						throw new SyncRepException("Quorum request failed with status " + retryStatusCode);
					}
					break;
				}
				
				case 201:
					logger.info("Resource created.");
					break;
				
				// Statuses 400, 408, 409 and 500 all read the body's "error" field as the message
				// and differ only in the error code attached.
				case 400:
					responseMap = parseQuorumResponse(response);
					if (responseMap != null) {
						errorMsg = responseMap.get("error");
					}
					throw new SyncRepException(errorMsg, SyncRepErrorCode.QUORUM_BAD_REQUEST);

				case 408:
					
					responseMap = parseQuorumResponse(response);
					if (responseMap != null) {
						errorMsg = responseMap.get("error");
					}

					throw new SyncRepException(errorMsg, SyncRepErrorCode.QUORUM_REQUEST_TIMEOUT);
				case 409:
					
					responseMap = parseQuorumResponse(response);
					if (responseMap != null) {
						errorMsg = responseMap.get("error");
					}

					throw new SyncRepException(errorMsg, SyncRepErrorCode.QUORUM_REQUEST_CONFLICT);

				case 500:

					responseMap = parseQuorumResponse(response);
					if (responseMap != null) {
						errorMsg = responseMap.get("error");
					}

					throw new SyncRepException(errorMsg, SyncRepErrorCode.QUORUM_REQUEST_INTERNAL_ERROR);
				// Any other status, such as 204 or 404, fails with a message that names the status
				// and no specific code.
				default:
					throw new SyncRepException("Quorum request failed with status " + statusCode);
				}
			// A 2xx body can still report failure: an "error" key in it is raised as a bad
			// request.
			responseMap = parseQuorumResponse(response);
			if(responseMap != null){
				errorMsg = responseMap.get("error");
				if(errorMsg != null){
					throw new SyncRepException(errorMsg, SyncRepErrorCode.QUORUM_BAD_REQUEST);
				}
			}
		
		} catch (SyncRepException e){
			throw e;
			
		} catch (Exception e) {
			throw new SyncRepException("Error while processing quorum request", e);
		}
		return responseMap;
	}
	
	/**
	 * Reads only the first line of the buffered body. A blank line gives an empty map. A line
	 * without ':' becomes a single key with an empty value, which is how getToken receives its
	 * token: body abc.def yields {abc.def=""}. Otherwise the line is read as a JSON object, so
	 * {"error":"x"} yields {error=x}. Any failure, including a missing entity, becomes a
	 * SyncRepException without the cause.
	 */
	@SuppressWarnings("unchecked")
	private  Map<String,String> parseQuorumResponse( CloseableHttpResponse response ){
		Map<String,String> responseMap = null;
		try {
			logger.debug("Parsing quorum response...");
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = rd.readLine();
			
			responseMap = new HashMap<String, String>();
			logger.info("Response: {}", line);
			
			if(!StringUtil.isWhite(line)){
				//a response without ':' is a plain value, not json
				String temp[]=line.split(":");
				if(temp.length == 1){
					responseMap.put(temp[0], "");
				}else{
					ObjectMapper om = new ObjectMapper();
					responseMap = om.readValue(line, Map.class);
				}
			}
		} catch (Exception e) {
			throw new SyncRepException("Unable to parse quorum response");
		}
		return responseMap;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selsario.skywalk.syncreplication.quorum.service.IQuorumService#registerArray(java.lang.String)
	 * this method registers array on quorum
	 */
	@Override
	public Map<String,String> registerArray(String arrayGuid){
		
		String urlSuffix = ARRAYS;
		logger.debug("Registering array {} to quorum ...",arrayGuid);
		Map<String, String> requestHeaderMap = null;
		Map<String,String> responseMap = null;
		try {
			Map<String, Object> requestParamMap = new HashMap<String, Object>();
			// The key comes from the first certificate in the array's certificate file; a missing
			// file or an empty certificate list stops registration before the quorum is contacted.
			byte[] publicKey = readPublicKey();
			SyncRepQuorumConfig config = getSyncrepQuorumDetails();
			if(config == null){
				throw new SyncRepException("Quorum witness is not configured. Please configure quorum to proceed.");
			}
			
			//converting public key in PEM format
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// The PEM writer must be flushed and closed before the stream's bytes are taken,
			// otherwise the encoded text may be incomplete.
			OutputStreamWriter oswriter = new OutputStreamWriter(byteArrayOutputStream);
			PemWriter pemWriter = new PemWriter(oswriter);
			pemWriter.writeObject(new PemObject("PUBLIC KEY", publicKey));
			pemWriter.flush();
			pemWriter.close();

			// The whole PEM block, header and footer lines included, is Base64-encoded once more,
			// so rsaPublicKey carries Base64 of PEM text rather than the raw key.
			String encodedPublicKey = Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
			
							
			// The pass phrase stored with the quorum configuration is sent in the body.
			requestParamMap.put("passPhrase", config.getPassPhrase());
			requestParamMap.put("arrayID", arrayGuid);
			requestParamMap.put("rsaPublicKey", encodedPublicKey);
	
			requestHeaderMap = new HashMap<String,String>();
			requestHeaderMap.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);

			// POST to "arrays" with no Authorization key, so registration needs no token.
			responseMap = invokeQuorumRequest(urlSuffix, HttpMethod.POST, requestHeaderMap, requestParamMap);
			
			//reset token so that the next call fetches a new one
			authorizationToken = "";
			
			
		} catch (Exception e) {
			// Every failure, including a coded SyncRepException from invokeQuorumRequest, is
			// wrapped here with the original as cause.
			logger.error("Unable to register array to quorum.",e);
			throw new SyncRepException("Unable to register array to quorum.",e);
		}
		return responseMap; 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selsario.skywalk.syncreplication.quorum.service.IQuorumService#getArrayStatus(java.lang.String)
	 * get status of array which is already registered 
	 */
	@Override
	public Map<String,String> getArrayStatus(String arrayGuid){
		String urlSuffix = ARRAY+SEPERATOR+arrayGuid;
		logger.debug("Getting array status from quorum for array with guid {}...",arrayGuid);
		
		Map<String, String> requestHeaderMap = null;
		Map<String,String> responseMap = null;
		try {
			// getToken stores the token in authorizationToken, so the header added below picks up
			// the value fetched here.
			if(StringUtil.isWhite(authorizationToken)){
				getToken();
			}
			
			requestHeaderMap = new HashMap<String,String>();
			requestHeaderMap.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);
			requestHeaderMap.put(AUTHORIZATION, authorizationToken);
			responseMap = invokeQuorumRequest(urlSuffix, HttpMethod.GET, requestHeaderMap, null);
		} catch (Exception e) {
			logger.error("Error while getting array status from quorum. ",e );
			throw new SyncRepException("Error while getting array status from quorum. ",e);
		}
		return responseMap; 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selsario.skywalk.syncreplication.quorum.service.IQuorumService#updateArrayStatus(java.lang.String, java.lang.String)
	 * update array status 
	 */
	@Override
	public  Map<String,String> updateArrayStatus(String arrayGuid , String status){
		String urlSuffix = ARRAY+SEPERATOR+arrayGuid;
		logger.debug("Updating array status to quorum for array guid {}...",arrayGuid);
		Map<String, String> requestHeaderMap = null;
		Map<String,String> responseMap = null;
		Map<String, Object> requestParamMap = new HashMap<String, Object>();

		try {
			if(StringUtil.isWhite(authorizationToken)){
				getToken();
			}
			// PUT body holds only arrayID and status; the GUID is also in the URL path.
			requestParamMap.put("arrayID", arrayGuid);
			requestParamMap.put("status", status);
			requestHeaderMap = new HashMap<String,String>();
			requestHeaderMap.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);
			requestHeaderMap.put(AUTHORIZATION, authorizationToken);
			responseMap = invokeQuorumRequest(urlSuffix, HttpMethod.PUT, requestHeaderMap, requestParamMap);
		} catch (Exception e) {
			logger.error("Unable to update array status to quorum." ,e);
			throw new SyncRepException("Unable to update array status to quorum ",e);
		}
		return responseMap;
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selsario.skywalk.syncreplication.quorum.service.IQuorumService#deleteArrayStatus(java.lang.String)
	 * delete array status from quorum 
	 */
	@Override
	public  Map<String,String> deleteArrayStatus(String arrayGuid){
		String urlSuffix = ARRAY+SEPERATOR+arrayGuid;

		Map<String, String> requestHeaderMap = null;
		Map<String,String> responseMap = null;
		logger.debug("Deleting array status from quorum for array guid {}...",arrayGuid);
		try {
			if(StringUtil.isWhite(authorizationToken)){
				getToken();
			}
			requestHeaderMap = new HashMap<String,String>();
			requestHeaderMap.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);
			requestHeaderMap.put(AUTHORIZATION, authorizationToken);

			// DELETE sends no body, so only the GUID in the path names the array.
			responseMap = invokeQuorumRequest(urlSuffix, HttpMethod.DELETE, requestHeaderMap, null);
		} catch (Exception e) {
			logger.error("Unable to delete array status from quorum for array {}. ",arrayGuid, e);
			throw new SyncRepException("Unable to delete array status from quorum ",e);
		}
		return responseMap;
	}
	
	/*
	 * to get authorization token from quorum
	 * token used for many api calls
	 */
	private String getToken(){
		// The JWT subject is always the cluster's management GUID, whichever array a public call
		// names.
		String arrayGuid = clusterService.getManagementGuid();
		String urlSuffix = "token";
		Map<String, String> requestHeaderMap = null;
		Map<String,String> responseMap = null;
		Map<String, Object> requestParam = new HashMap<String, Object>();
		String token = null;
		try {
			requestHeaderMap = new HashMap<String,String>();
			
			// Signed with the array's private key; the quorum can check it against the public key
			// sent in registerArray.
			String subject_token = getJwtToken(arrayGuid);
			
			requestHeaderMap.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);
			// The token-exchange fields travel as HTTP headers, not in the body, which is only
			// "{}".
			requestHeaderMap.put(GRANT_TYPE, GRANT_TYPE_VALUE);
			requestHeaderMap.put(SUBJECT_TOKEN, subject_token);
			requestHeaderMap.put(SUBJECT_TOKEN_TYPE, SUBJECT_TOKEN_TYPE_VALUE);

			// No Authorization key is set, so invokeQuorumRequest does not call getToken again; a
			// 401 here ends at the SUBJECT_TOKEN check.
			responseMap = invokeQuorumRequest(urlSuffix, HttpMethod.POST,  requestHeaderMap, requestParam);
			
			// The token is the first key of the parsed map, as a plain-text body becomes one key;
			// an empty map makes the index fail, and that error is wrapped below.
			token = responseMap.keySet().toArray()[0].toString();
			// Shared by every caller through the static volatile field; the last successful
			// exchange wins.
			authorizationToken = token;
		} catch (Exception e) {
			logger.error("Error while getting authorization token from quorum. ",e );
			throw new SyncRepException("Error while getting authorization token from quorum ",e);
		}
		return token;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.selsario.skywalk.syncreplication.quorum.service.IQuorumService#registerSyncrepGroup(java.lang.String, java.lang.String[])
	 */
	@Override
	public Map<String,String> registerSyncrepGroup(String srgId , String[] arrayGuidArray){
		String urlSuffix = SRGS;
		logger.debug("Registering sync replication group with id : {} to quorum ",srgId);
		Map<String, String> requestHeaderMap = null;
		Map<String,String> responseMap = null;
		Map<String, Object> requestParamMap = new HashMap<String, Object>();
		
		try {
			if(StringUtil.isWhite(authorizationToken)){
				getToken();
			}
			// Body example: srgID g1 with arrays a and b gives
			// {"srgID":"g1","arrayIDs":["a","b"],"genID":"1"}; the list is serialised as a JSON
			// array.
			requestParamMap.put("srgID", srgId);
			requestParamMap.put("arrayIDs", Arrays.asList(arrayGuidArray));
			// A new group always starts at generation "1"; updates build on it.
			requestParamMap.put(GEN_ID, "1");

			requestHeaderMap = new HashMap<String,String>();
			requestHeaderMap.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);
			requestHeaderMap.put(AUTHORIZATION, authorizationToken);

			responseMap = invokeQuorumRequest(urlSuffix, HttpMethod.POST, requestHeaderMap, requestParamMap);
		} catch (Exception e) {
			logger.error("Error while registering syncrep group. ",e);
			throw new SyncRepException("Error while registering syncrep group ", e);
		}
		return responseMap;
	}
		
	
	
	/*
	 * (non-Javadoc)
	 * @see com.selsario.skywalk.syncreplication.quorum.service.IQuorumService#getSyncrepGroupStatus(java.lang.String)
	 */
	@Override
	public  Map<String,String> getSyncrepGroupStatus(String srgID){
		// GET on the singular path "srg/<id>" with no body.
		String urlSuffix = SRG+SEPERATOR+srgID;
		Map<String, String> requestHeaderMap = null;
		Map<String,String> responseMap = null;
		
		try {
			if(StringUtil.isWhite(authorizationToken)){
				getToken();
			}
			requestHeaderMap = new HashMap<String,String>();
			requestHeaderMap.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);
			requestHeaderMap.put(AUTHORIZATION, authorizationToken);
			
			responseMap = invokeQuorumRequest(urlSuffix, HttpMethod.GET, requestHeaderMap, null);
			
		} catch (Exception e) {
			logger.error("Error while getting syncrep group status from quorum.",e);
			throw new SyncRepException("Error while getting syncrep group status from quorum ",e);
		}
		return responseMap;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selsario.skywalk.syncreplication.quorum.service.IQuorumService#updateSyncrepGroupStatus(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public  Map<String,String> updateSyncrepGroupStatus(String arrayGuid , String status , String srgID , String genId){
		String urlSuffix = SRG+SEPERATOR+srgID;
		Map<String, String> requestHeaderMap = new HashMap<String,String>();
		Map<String,String> responseMap = null;
		Map<String, Object> requestParamMap = new HashMap<String, Object>();
		
		try {
			if(StringUtil.isWhite(authorizationToken)){
				getToken();
			}
			
			requestParamMap.put("srgID", srgID);
			requestParamMap.put("ownerID", arrayGuid);
			requestParamMap.put("status", status);
			// prevGenID is the caller's value and genID is one more, both as strings: "4" gives
			// prevGenID 4 and genID 5. A null or non-numeric genId throws NumberFormatException,
			// which is wrapped below; "2147483647" wraps to "-2147483648".
			requestParamMap.put("prevGenID", genId);
			int generationId = Integer.parseInt(genId);
			generationId = generationId+1;
			requestParamMap.put(GEN_ID, Integer.toString(generationId));
			
			requestHeaderMap.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);
			requestHeaderMap.put(AUTHORIZATION, authorizationToken);

			responseMap = invokeQuorumRequest(urlSuffix, HttpMethod.PUT, requestHeaderMap, requestParamMap);
			
		} catch (Exception e) {
			logger.error("Error while updating srg status for srg {} ",srgID, e);
			throw new SyncRepException("Error while updating srg status for srg "+srgID, e);

		}
		return responseMap; 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selsario.skywalk.syncreplication.quorum.service.IQuorumService#deleteSyncrepGroupStatus(java.lang.String)
	 */
	@Override
	public  Map<String,String> deleteSyncrepGroupStatus( String srgID){
		String urlSuffix = SRG+SEPERATOR+srgID;
		Map<String, String> requestHeaderMap = null;
		Map<String,String> responseMap = null;
		try {
			if(StringUtil.isWhite(authorizationToken)){
				getToken();
			}

			requestHeaderMap = new HashMap<String,String>();
			
			requestHeaderMap.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);
			requestHeaderMap.put(AUTHORIZATION, authorizationToken);
			
			// DELETE with no body; the group is named only by the id in the path.
			responseMap = invokeQuorumRequest(urlSuffix, HttpMethod.DELETE, requestHeaderMap, null);
		} catch (Exception e) {
			logger.error("Error deleting srg ",e);
			throw new SyncRepException("Error deleting srg ",e);
		}
		return responseMap;
	}
	
	/*
	 * generating subject token 
	 * Method to generate Jwt token. 
	 * This  token will be signed by the private key and arrayID will be payload.
	 * 
	 */
	private  String  getJwtToken(String id) throws IOException {
		// RS512 signs with RSA and SHA-512, so the key read from sslFunc must be an RSA private
		// key.
		SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.RS512;
		//read the private key
		PrivateKey pKey = sslFunc.readSelsarioPrivateKey();
		Map<String, Object> claims = new HashMap<String,Object>();
		claims.put("arrayID", id);
		
		
		// The payload is the claims map holding arrayID, and compact() returns the dot-separated
		// header, payload and signature string.
		JwtBuilder builder = Jwts.builder().setId(id).setClaims(claims).signWith(signatureAlgorithm, pKey);
		return builder.compact();
	}
	
	/*
	 * read public key of an array
	 * read crt file in byte array format 
	 */
	private  byte[] readPublicKey() {
		// Only the first certificate found in this file is used; any later entries are ignored.
		String crtFile = sslFunc.getCertFileName(SslConstant.SSL_CRT_FILE);
		
		List<X509Certificate> certs;
		try {
			certs = CertificateUtil.readCertificates(crtFile);
		} catch (IOException e) {
			throw new SyncRepException("Unable to find public key.", e);
		}
		
		// An empty list means the file held no certificate, so there is no key to send.
		if (certs.size() == 0) {
			throw new SyncRepException("System has invalid certificate. Cannot find public key.");
		}

		X509Certificate cert = certs.get(0);
		PublicKey pk = cert.getPublicKey();

		// getEncoded gives the key in its standard encoded form, the bytes that registerArray
		// wraps in a PUBLIC KEY PEM block.
		return pk.getEncoded();
	}
		
	
	/**
	 * Returns the first stored quorum entry or null when the list is null or empty; callers turn
	 * null into a "not configured" error.
	 */
	private SyncRepQuorumConfig getSyncrepQuorumDetails(){
		List<SyncRepQuorumConfig> list =syncRepQuorumDao.getQuorumList();
		SyncRepQuorumConfig syncRepQuorumConfig = null;
		if(list != null && !list.isEmpty()){
			syncRepQuorumConfig = list.get(0);
		}
		return syncRepQuorumConfig;
	}
	
	
	//only for testing
	
	@RemotingInclude
	public  Map<String,String> test(String methodName, String status ,String srgId, String partnerArrayGuid , String genID) throws Exception{

		// Operations that act on "this" array use the management GUID, the same value getToken
		// puts in the JWT.
		String arrayGuid = clusterService.getManagementGuid();
		Map<String,String> responseParamMap = new HashMap<String, String>();
		
		// Names are matched exactly and case-sensitively; an unmatched name returns the empty map
		// without contacting the quorum.
		if(methodName.equals("registerArray")){
			//register array
			responseParamMap = registerArray(arrayGuid);
		
		}else if(methodName.equals("token")){
			//get token
			authorizationToken = getToken();
			
		}else if(methodName.equals("registerSRG")){
			//register syncrep group
			String [] arrayGuidList = {arrayGuid,partnerArrayGuid};
			// The group pairs this array with the partner GUID from the caller; genID is fixed at
			// "1" by registerSyncrepGroup.
			responseParamMap = registerSyncrepGroup(srgId, arrayGuidList);
			
		}else if(methodName.equals("getArrayStatus")){
			responseParamMap = getArrayStatus(arrayGuid);
		
		}else if(methodName.equals("UpdateArrayStatus")){
			new HashMap<String,String>();
			responseParamMap = updateArrayStatus(arrayGuid, status);
			
		}else if(methodName.equals("DeleleArrayStatus")){
			responseParamMap = deleteArrayStatus(arrayGuid);
		
		}else if(methodName.equals("getSRGStatus")){
			responseParamMap = getSyncrepGroupStatus(srgId);
		
		}else if(methodName.equals("updateSRGStatus")){
			new HashMap<String,String>();
			// genID must be the group's current generation as a decimal string;
			// updateSyncrepGroupStatus sends it as prevGenID and the next value as genID.
			responseParamMap = updateSyncrepGroupStatus(arrayGuid, status,srgId,genID);
			
		}else if(methodName.equals("deleteSRGStatus")){
			responseParamMap =	deleteSyncrepGroupStatus(srgId);
			
		}
		return responseParamMap;
	}
	
	
}

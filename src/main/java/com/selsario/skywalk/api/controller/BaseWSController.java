/*
 * Routes JSON web-service calls by URL to Spring service beans and invokes the matching public
 * method by reflection. Each dispatch handler first requires an authenticated caller, apart from a
 * small path whitelist. It then hands off to processRequest. That method finds the service in a
 * fixed map for unversioned URLs, or as a bean by name for versioned ones. It decodes the JSON
 * body into positional arguments, picks the first same-named method whose arguments all bind,
 * checks its access annotations on the unproxied class and invokes it. The result is written as
 * JSON, filtered by version for versioned calls, and handleException turns any thrown error into a
 * JSON error body with a matching HTTP status.
 */
package com.selsario.skywalk.api.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;
import com.selsario.skywalk.api.PublicAPI;
import com.selsario.skywalk.api.controller.annotations.PublicWebMethod;
import com.selsario.skywalk.api.v1.PublicAPI_V1;
import com.selsario.skywalk.api.v2.PublicAPI_V2_8;
import com.selsario.skywalk.api.vmware.VCPAPI_V2_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PolledMethod;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.openstack.service.OpenStackService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.IntelliPermission;
import com.selsario.skywalk.security.service.IntelliPermissionService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.sra.service.SRAService;
import com.selsario.skywalk.veeam.service.VeeamService_V1;
import com.selsario.skywalk.zebiInfo.ComplianceInfo;
import com.selsario.skywalk.zebiInfo.service.ComplianceInfoService;
import com.selsario.smi.servlet.SMIService;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.Advised;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingExclude;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.SaveContextOnUpdateOrErrorResponseWrapper;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Spring MVC controller whose dispatch handlers write the response body themselves through
 * HttpServletResponse, so their void return carries nothing.
 */
@Controller
public class BaseWSController {

	@Logging
	protected Logger logger;

	/**
	 * The service beans below are the targets of unversioned calls; constructServiceMap registers
	 * each one under a fixed short key.
	 */
	@Autowired
	private PublicAPI v0;

	@Autowired
	@Qualifier("publicAPI_V1")
	private PublicAPI_V1 v1;

	@Autowired
	private SRAService sraService;
	
	@Autowired
	@Qualifier("publicAPI_V2_8")
	private PublicAPI_V2_8 v2_8;

	@Autowired
	private VCPAPI_V2_0 vcpService;
	
	@Autowired
	private OpenStackService openstackService;

	@Autowired
	@Qualifier("VeeamService_V1")
	private VeeamService_V1 veeamServiceV1;

	@Autowired
	@Qualifier("smiService")
	private SMIService smiServiceV1;

	/**
	 * Maps the first path segment of an unversioned URL to its service bean; it is filled once by
	 * constructServiceMap and afterwards only read, by findDefaultVersion and processRequest.
	 */
	private final HashMap<String, Object> serviceMap = new HashMap<String, Object>();
	/**
	 * Handler-relative paths that checkSecurityAgainstWhitelist lets through without an
	 * authenticated user; the set is filled after construction and only read afterwards.
	 */
	private final Set<String> noAuthWhitelist = new HashSet<String> ();
	/**
	 * Shared mapper, with the Afterburner module registered, used to parse request bodies, bind
	 * arguments and format error bodies; result output uses a fresh mapper per response instead.
	 */
	private final ObjectMapper om;
	/**
	 * Lets an anonymous authentication token be treated the same as having no authentication at
	 * all.
	 */
	private final AuthenticationTrustResolver authenticationTrustResolver = new AuthenticationTrustResolverImpl();

	/**
	 * When true, versioned calls skip checkMethodPermissions just as unversioned calls do.
	 */
	@Value("${unrestricted.backend.services.access}")
	private boolean qaBackendAPIAllowed;

	/**
	 * Only when true is the OpenStack service registered under "openstack"; otherwise an
	 * unversioned call to that name finds no service.
	 */
	@Value("${service.openstack.enabled}")
	public boolean openstackServiceEnabled;

    @Value("${appliance.model}")
    private String applianceModel;

	@Autowired
	private ComplianceInfoService complianceInfoService;
	
	@Autowired
	private UserAccountService userAccountService;
	
	@Autowired
	private AuthenticationService authService;

	/**
	 * Version used when the first URL segment is not a known service name, and the only key put
	 * into versionReleaseIndexMap.
	 */
	private static final String CURRENT_API_VERSION = "v3";

	/**
	 * Static, so it is shared by every instance; it maps a version to the release index that
	 * CustomBeanPropertyFilter receives when filtering versioned results.
	 */
	private static final HashMap<String, Integer> versionReleaseIndexMap = new HashMap<>();

	/**
	 * Directory for non-upgrade uploads; the literal default is replaced once the property is
	 * injected, and constructServiceMap creates the directory if it is absent.
	 */
	@Value("${webapi.file.upload.temp.location}")
	private String fileUploadTempLocation = "/tmp/file-uploads-temp";

	/**
	 * Prefix for upgrade uploads; the bare file name is appended by string concatenation, so the
	 * value needs its own trailing separator.
	 */
	@Value("${zebi.upgrade.manual.upload.path}")
	private String manualUploadPath;
	
	/**
	 * Defaults to false; when true, postMethod writes String results of unversioned calls as they
	 * are instead of as quoted JSON strings.
	 */
	@Value("${webapi.disable.json.string.formatting:false}")
	private boolean noJSONFormatting;
	
	public BaseWSController() {
		this.om = new ObjectMapper();
		this.om.registerModule(new AfterburnerModule());
	}

	/**
	 * Runs after injection so the service fields are set. The keys are the service names accepted
	 * as the first segment of unversioned URLs; for example, POST /v1/foo calls method foo on the
	 * v1 bean with a null version.
	 */
	@PostInitialize
	public void constructServiceMap() {
		serviceMap.put("v0", v0);
		serviceMap.put("v1", v1);
		serviceMap.put("v2", v2_8);
		serviceMap.put("vcp", vcpService);
		serviceMap.put("sra", sraService);
		serviceMap.put("veeam_v1", veeamServiceV1);
		if (openstackServiceEnabled) {
			serviceMap.put("openstack", openstackService);
		}
		serviceMap.put("smis_v1", smiServiceV1);
		// Gives the current version release index 0 for the property filter used on versioned
		// results.
		versionReleaseIndexMap.put(CURRENT_API_VERSION,0);
		// Done here rather than in the constructor because fileUploadTempLocation only holds its
		// injected value by now.
		constructFileUploadTempDir();
	}

	@PostInitialize
	public void constructNoAuthWhitelist() {
		// this URI is needed to check if the user is authenticated
		noAuthWhitelist.add("/authenticationService/authenticatePrincipal");

		// this URI is needed to verify 2-factor validation code
		noAuthWhitelist.add("/authenticationService/validate2FAVerificationCode");
	}

	
	/**
	 * Returns quietly for whitelisted paths or for a non-anonymous authentication in the security
	 * context. Anything else throws a ZebiException carrying status 403, which handleException
	 * turns into a JSON error without logging it, because of its exact message.
	 */
	public void checkSecurityAgainstWhitelist(HttpServletRequest request) {
		// The path is matched against the whitelist by exact string equality, so only these exact
		// forms bypass the authentication check.
		String path = request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE).toString();
		
		if(noAuthWhitelist.contains(path)) {
			return;
		}
		
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && !this.authenticationTrustResolver.isAnonymous(authentication)) {
			return;
		} else {
			throw new ZebiException("Access Denied", ZebiErrorCode.EZEBI_PERMISSION_DENIED, 403);
		}
	}
	
	/**
	 * Handles /{version}/{serviceName}/{methodName}. The optional body holds the arguments as a
	 * JSON array or as an object of argN fields. The version is never null here, so processRequest
	 * looks the service up as a bean by name and treats the call as versioned.
	 */
	@RequestMapping(value = "/{version}/{serviceName}/{methodName}", method = RequestMethod.POST, produces = "application/json")
	public void postMethodWithVersionAndService(@PathVariable String version, @PathVariable String serviceName,
			@PathVariable String methodName, Model model, @RequestBody(required = false) String methodParams,
			HttpServletRequest httpRequest, HttpServletResponse response)
			throws IllegalArgumentException, IOException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {

		// The security check runs first, so unauthenticated callers never reach service lookup,
		// JSON parsing or invocation.
		checkSecurityAgainstWhitelist(httpRequest);

		logger.debug("Version: {}, ServiceName: {}", version, serviceName);
		logger.debug("MethodName: {}", methodName);

		// Any non-empty value of this header makes checkMethodPermissions use the remoting
		// annotations instead of PublicWebMethod.
		String selsarioUIHeader = httpRequest.getHeader("Selsario-UI");
		boolean selsarioUI = !StringUtil.isEmpty(selsarioUIHeader);

		Object resultObj = processRequest(version, serviceName, methodName, methodParams, httpRequest, selsarioUI);

		// Passes false for the formatting flag; in any case, writeResultToHttpResponse honours
		// that flag only for unversioned calls.
		writeResultToHttpResponse(httpRequest, resultObj, version, response, false);
	}

	/**
	 * GET form of the three-segment route. Without a body the argument list is empty, so only
	 * methods with no parameters can match.
	 */
	@RequestMapping(value = "/{version}/{serviceName}/{methodName}", method = RequestMethod.GET, produces = "application/json")
	public void getMethodWithVersionAndService(@PathVariable String version, @PathVariable String serviceName,
			@PathVariable String methodName, Model model, HttpServletRequest httpRequest, HttpServletResponse response)
			throws IllegalArgumentException, IOException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {

		checkSecurityAgainstWhitelist(httpRequest);

		logger.debug("Version: {}, ServiceName: {}", version, serviceName);
		logger.debug("Get-Method-Name: {}", methodName);

		String selsarioUIHeader = httpRequest.getHeader("Selsario-UI");
		boolean selsarioUI = !StringUtil.isEmpty(selsarioUIHeader);

		Object resultObj = processRequest(version, serviceName, methodName, null, httpRequest, selsarioUI);

		writeResultToHttpResponse(httpRequest, resultObj, version, response, false);
	}

	/**
	 * Two-segment form. The first segment is either a service name found in serviceMap, which
	 * makes an unversioned call, or otherwise a bean name called under the current version. For
	 * example, /v2/foo calls v2_8.foo unversioned, while /x/foo looks up bean x under "v3".
	 */
	@RequestMapping(value = "/{version}/{methodName}", method = RequestMethod.POST, produces = "application/json")
	public void postMethod(@PathVariable String version, @PathVariable String methodName, Model model,
			@RequestBody(required = false) String methodParams, HttpServletRequest httpRequest,
			HttpServletResponse response)
			throws IllegalArgumentException, IOException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {

		checkSecurityAgainstWhitelist(httpRequest);

		// The first segment is kept as the service name before version is replaced, since
		// findDefaultVersion returns null or "v3", never the segment itself.
		String serviceName = version;
		version = findDefaultVersion(version);

		logger.debug("Version: {}, ServiceName: {}", version, serviceName);
		logger.debug("MethodName: {}", methodName);

		String selsarioUIHeader = httpRequest.getHeader("Selsario-UI");
		boolean selsarioUI = !StringUtil.isEmpty(selsarioUIHeader);

		Object resultObj = processRequest(version, serviceName, methodName, methodParams, httpRequest, selsarioUI);

		// These two methods always get raw String output, whatever the property says; other
		// methods follow the property.
		boolean skipFormatting = noJSONFormatting;
		if ("vssGetTargetLun".equals(methodName) || "cloneSnapshot".equals(methodName)) {
			skipFormatting = true;
		}
		writeResultToHttpResponse(httpRequest, resultObj, version, response, skipFormatting);
	}

	/**
	 * GET counterpart of postMethod. With no body only no-argument methods match, and the same
	 * version defaulting applies to the first segment.
	 */
	@RequestMapping(value = "/{version}/{methodName}", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public void getMethod(@PathVariable String version, @PathVariable String methodName, Model model,
			HttpServletRequest httpRequest, HttpServletResponse response)
			throws IllegalArgumentException, IOException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {

		checkSecurityAgainstWhitelist(httpRequest);

		String serviceName = version;
		version = findDefaultVersion(version);

		logger.debug("Version: {}, ServiceName: {}", version, serviceName);
		logger.debug("Get-Method-Name: {}", methodName);

		String selsarioUIHeader = httpRequest.getHeader("Selsario-UI");
		boolean selsarioUI = !StringUtil.isEmpty(selsarioUIHeader);

		Object resultObj = processRequest(version, serviceName, methodName, null, httpRequest, selsarioUI);
		writeResultToHttpResponse(httpRequest, resultObj, version, response, false);
	}
	
	/**
	 * Stores a multipart upload and answers with the stored file's name as a JSON string. Uploads
	 * of type upgrade keep their original file name under manualUploadPath. All other uploads
	 * first pass validate2FAVerificationCode and get a uniquely named file in the temp upload
	 * directory.
	 */
	@RequestMapping(value = "/fileupload", method = RequestMethod.POST, produces = "application/json")
	@Secured("auth#")
	public void fileUpload(@RequestParam("file") MultipartFile file, @RequestParam("username") String username, 
			@RequestParam(required = false, value = "verificationCode") String verificationCode, HttpServletRequest httpRequest, HttpServletResponse response)
			throws IOException {

		String type = httpRequest.getParameter("type"); 
		String fileStorePath;
		File tempFile;
		// different authentication and storing method used for both upload type
		if(type != null && "upgrade".equals(type))
		{
			fileStorePath = manualUploadPath;
			// keep only the file name so the upload cannot leave the upload directory
			tempFile = new File(manualUploadPath + new File(String.valueOf(file.getOriginalFilename())).getName());
		}
		else
		{
			//authentication before allowing to upload
			authService.validate2FAVerificationCode(username,verificationCode,false);
			fileStorePath = fileUploadTempLocation;
			// createTempFile builds a unique name from the prefix, a generated middle part and the
			// suffix inside the upload directory; deleteOnExit removes the file when the JVM
			// stops.
			tempFile = File.createTempFile("ui-upload", "temp", new File(fileUploadTempLocation));
			tempFile.deleteOnExit();
		}
		// On a failed transfer, the partial file is deleted and a ZebiException naming the target
		// directory is thrown for handleException to report.
		try {
			file.transferTo(tempFile);
		} catch (Exception ex) {
			logger.error(
					"Error transferring multipart file to temp file. Please make sure {} on the array is having sufficient space.",
					fileStorePath, ex);
			tempFile.delete();
			throw new ZebiException("Error copying uploaded file to a temporary location. Please make sure "+fileStorePath+" on the array is having sufficient space.");
		}
		ObjectMapper mapper = new ObjectMapper();
		
		// Only the name, not the full path, is returned, serialized as a JSON string literal, for
		// example "ui-upload…temp" in quotes.
		String json = mapper.writeValueAsString(tempFile.getName());
		response.setStatus(HttpStatus.OK.value());
		response.setContentType("application/json");
		response.getWriter().write(json);
	}


	/**
	 * Returns null when the segment is a registered service name, which marks the call as
	 * unversioned; any other segment yields the current version. For example, "v2" gives null and
	 * an unregistered name gives "v3".
	 */
	private String findDefaultVersion(String verString) {
		if (serviceMap.containsKey(verString)) {
			// this is to maintain backwards compatibility:
			// old requests don't specify a version, so the first path
			// segment is the service name and no version is returned
			return null;
		}

		return CURRENT_API_VERSION;
	}

	/**
	 * Catches everything thrown by the handlers and logs it, except when the message is exactly
	 * "Access Denied". It maps the exception type to an HTTP status, with a JSON body built by
	 * formatErrorMessage. Service methods invoked by reflection have their exceptions wrapped in
	 * InvocationTargetException, so that branch unwraps the cause to choose both the status and
	 * the message.
	 */
	@ExceptionHandler(Throwable.class)
	@ResponseBody
	public ResponseEntity<String> handleException(Exception e) throws IOException {
		// A null message is still logged; only the exact message used by
		// checkSecurityAgainstWhitelist suppresses logging. The cause is logged in preference so
		// the wrapped service error appears.
		if (e.getMessage() == null || !e.getMessage().equals("Access Denied")) {
			// Don't log access denied stacktraces
			if (e.getCause() != null) {
				logger.error("Error on request: ", e.getCause());
			} else {
				logger.error("Error on request: ", e);
			}
		}

		// Default body, replaced below when a cause carries the real error.
		String resultJSON = formatErrorMessage(e);

		// find the correct http status code to return

		HttpStatus status = HttpStatus.BAD_REQUEST;

		// When there is a cause, it supplies the message. Without one, as with the exceptions
		// thrown by checkMethodPermissions, the body uses a generic access-denied message.
		if (e instanceof AccessDeniedException) {
			status = HttpStatus.valueOf(HttpServletResponse.SC_FORBIDDEN);
			Throwable t = e.getCause();
			if (t != null) {
				resultJSON = formatErrorMessage(t);
			} else {
				resultJSON = formatErrorMessage(new ZebiException("Access is denied"));
			}
		} else if (e instanceof SecurityException) {
			status = HttpStatus.valueOf(HttpServletResponse.SC_FORBIDDEN);
		} else if (e instanceof NoSuchMethodException) {
			status = HttpStatus.valueOf(HttpServletResponse.SC_NOT_FOUND);
		} else if (e instanceof IllegalArgumentException) {
			status = HttpStatus.valueOf(HttpServletResponse.SC_BAD_REQUEST);
		} else if (e instanceof InvocationTargetException) {
			status = HttpStatus.BAD_REQUEST;
			Throwable t = e.getCause();
			if (t != null) {
				if (t instanceof AccessDeniedException) {
					status = HttpStatus.valueOf(HttpServletResponse.SC_FORBIDDEN);
				} else if (t instanceof ConstraintViolationException) {
					status = HttpStatus.valueOf(HttpServletResponse.SC_BAD_REQUEST);
				} else if (t instanceof ZebiException) {
					status = HttpStatus.valueOf(((ZebiException) t).getHttpStatus());
				} else {
					status = HttpStatus.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				resultJSON = formatErrorMessage(t);
			} else {
				resultJSON = formatErrorMessage(new ZebiException("InvocationTargetException. Are you logged in?"));
			}
		} else if (e instanceof IllegalAccessException) {
			status = HttpStatus.valueOf(HttpServletResponse.SC_FORBIDDEN);
		} else if (e instanceof ZebiException) {
			status = HttpStatus.valueOf(((ZebiException) e).getHttpStatus());
		} else {
			status = HttpStatus.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		// The content type is set explicitly because the body is a raw String rather than an
		// object for Spring to convert.
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.add("Content-Type", "application/json; charset=UTF-8");
		return new ResponseEntity<String>(resultJSON, responseHeaders, status);
	}

	/**
	 * Resolves the service, decodes the arguments, picks the method, checks permissions for
	 * versioned calls, marks polled methods and invokes the method by reflection. Void methods
	 * return null. The IntelliPermission state is set to NONE before any of this and reset in
	 * finally, whatever the outcome, so it never carries over to the next request on the thread.
	 */
	private Object processRequest(String version, String serviceName, String methodName, String methodParamJSON,
			HttpServletRequest httpRequest, boolean selsarioUI)
					throws IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException,
					NoSuchMethodException, ClassNotFoundException {

		try {

			IntelliPermissionService.setIntelliPermissionGranted(IntelliPermission.NONE);


			// A null version, produced only by findDefaultVersion, selects the service map and
			// skips checkMethodPermissions.
			boolean oldAPI = version == null;

			Object service;

			if(oldAPI) {
				service = serviceMap.get(serviceName);
			} else {
				ApplicationContext context = RequestContextUtils.getWebApplicationContext(httpRequest); // WebApplicationContext
				service = context.getBean(serviceName);
			}
			
			// Only the serviceMap lookup can yield null here; getBean throws for an unknown bean
			// name instead of returning null.
			if (service == null) {
				throw new NoSuchMethodException(
						"No such version / service is available. Version or service name is case-sensitive.");
			}

			// An absent or empty body gives an empty list, which matches only zero-parameter
			// methods.
			List<JsonNode> rawMethodParams = getJSONDecodeResult(methodParamJSON);

			MethodData methodAndArgs = figureOutMethodAndArgs(service, methodName, rawMethodParams);

			Method winnerMethod = methodAndArgs.getMethod();
			List<Object> args = methodAndArgs.getArguments();
			boolean hasMismatchArguments = methodAndArgs.getHasMismatchArguments();

			// hasMismatchArguments distinguishes a wrong argument list from an unknown method
			// name, so each case gets its own 404 message.
			if (winnerMethod == null) {
				String inVersionStr = StringUtil.isWhite(serviceName) ? "" : " in " + serviceName;
				if (hasMismatchArguments) {
					// Method is found, but params are not.
					throw new NoSuchMethodException(methodName + " method is found" + inVersionStr
							+ ". However, the arguments list is incorrect. Please check the number of parameters and their types.");
				}

				if (winnerMethod == null) {
					throw new NoSuchMethodException(
							methodName + " method is not found" + inVersionStr + ". Please make sure the method name is correct.");
				}
			}

			if(qaBackendAPIAllowed || oldAPI) {
				//No permission checks; API access granted unconditionally.
			} else {
				checkMethodPermissions(winnerMethod, service, selsarioUI);
			}

			// Runs before invocation so the request is already flagged while the polled method
			// executes.
			checkForPolledMethodAnnotation(httpRequest, service, winnerMethod);

			// args is never null here, because figureOutMethodAndArgs returns a non-null method
			// only together with the list it built for it.
			boolean voidMethod = winnerMethod.getReturnType().equals(void.class);

			if (args.isEmpty()) {
				if (voidMethod) {
					winnerMethod.invoke(service);
					return null;
				} else {
					return winnerMethod.invoke(service);
				}
			} else {
				if (voidMethod) {
					winnerMethod.invoke(service, args.toArray());
					return null;
				} else {
					return winnerMethod.invoke(service, args.toArray());
				}
			}
		} finally {
			IntelliPermissionService.resetIntelliPermissionGranted();
		}
	}

	/**
	 * Turns the body into a positional argument list. A JSON array keeps its element order. A JSON
	 * object must use field names argN, optionally followed by an underscore and any suffix, where
	 * N is the zero-based position. For example, {"arg1_name":"x","arg0":5} gives [5, "x"]. Any
	 * other JSON root, such as a bare number, is rejected.
	 */
	private List<JsonNode> getJSONDecodeResult(String methodParams) throws JsonParseException, IOException {
		JsonNode root;

		List<JsonNode> params = null;

		IOException defaultException = null;

		if (methodParams != null && methodParams.length() > 0) {

			root = this.om.readTree(methodParams);

			if(root.isArray()) {

				params = new ArrayList<>(root.size());
				for (JsonNode param : root) {
					params.add(param);
				}

			} else if(root.isObject()) {

				// The array is sized by the field count. With distinct indices below that count,
				// each slot is filled exactly once, so no position stays null.
				JsonNode[] paramArray = new JsonNode[root.size()];
				Iterator<Map.Entry<String, JsonNode>> iterFields = root.fields();

				try{

					while(iterFields.hasNext()) {
						Map.Entry<String, JsonNode> field = iterFields.next();
						String fieldName = field.getKey();
						JsonNode fieldValue = field.getValue();

						// Named parameters are accepted as "arg"+index format
						if(!fieldName.startsWith("arg"))
							throw new ZebiException("Parameter name '"+fieldName+"' does not start with 'arg'", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);

						// Any parse failure or out-of-range index, including the one thrown just
						// below, is caught and rethrown as a single extraction error naming the
						// field and its value.
						int index = 0;
						try{
							String order = fieldName.substring("arg".length()).split("_")[0];
							index = Integer.parseInt(order);
							if(index >= paramArray.length) {
								throw new ZebiException("Invalid arg index in " + fieldName, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
							}
						} catch(Exception e){
							throw new ZebiException("Failed to extract parmeter with "+fieldName+":"+fieldValue.asText(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
						}

						// Two fields that name the same position, such as arg0 and arg0_x, are
						// rejected.
						if(paramArray[index] != null) {
							throw new ZebiException("Detected duplicated argument at "+index+" with name "+fieldName, ZebiErrorCode.EZEBI_INVALID_ARGUMENT, defaultException);
						}
						paramArray[index] = fieldValue;
					}

					params = new ArrayList<>(Arrays.asList(paramArray));
				} catch(Exception e) {
					logger.error(e.getMessage());
					throw new ZebiException("Unable to parse JSON Object parameter", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
			} else {
				throw new ZebiException("Unable to parse JSON parameters", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		} else {
			params = new ArrayList<JsonNode>();
		}

		return params;
	}

	// Holds the resolved method, its typed arguments and whether a method with
	// the requested name exists but did not accept the arguments.
	static class MethodData {
		private Method method;
		private List<Object> arguments;
		private boolean hasMismatchArguments;

		public MethodData() {

		}

		public Method getMethod() {
			return method;
		}

		public void setMethod(Method method) {
			this.method = method;
		}

		public List<Object> getArguments() {
			return arguments;
		}

		public void setArguments(List<Object> arguments) {
			this.arguments = arguments;
		}

		public void setHasMismatchArguments(boolean hasMismatchArguments) {
			this.hasMismatchArguments = hasMismatchArguments;
		}

		public boolean getHasMismatchArguments() {
			return this.hasMismatchArguments;
		}
	}

	/**
	 * Collects the public methods, inherited ones included, that have the requested name and
	 * exactly as many parameters as there are JSON arguments. It tries each in the order
	 * getMethods returns them, binding every argument with Jackson against the full generic type,
	 * and the first candidate whose arguments all bind wins. getMethods has no fixed order, so
	 * when two overloads of equal arity both accept the input, either one may be chosen.
	 */
	private MethodData figureOutMethodAndArgs(Object service, String methodName, List<JsonNode> rawMethodParams)
			throws JsonGenerationException, JsonMappingException, IOException, ClassNotFoundException {

		// the proxy's methods carry no generic parameter types: read them from the service's own class
		Method[] methodArray = getOriginalServiceClass(service).getMethods();
		List<Method> candidateMethods = new ArrayList<Method>();
		// True when any method has the name, even with a different parameter count; it feeds the
		// mismatch flag.
		boolean hasPotentialWinnerMethod = false;

		for (Method method : methodArray) {
			if (method.getName().equals(methodName)) {
				hasPotentialWinnerMethod = true;
				if (method.getParameterCount() == rawMethodParams.size()) {
					candidateMethods.add(method);
				}
			}
		}

		Method winnerMethod = null;
		List<Object> typedParameters = null;

		l1: for (Method candidate : candidateMethods) {
			// A fresh list per candidate, so a partly bound attempt leaves nothing behind for the
			// next one.
			typedParameters = new ArrayList<Object>();

			Type paramTypes[] = candidate.getGenericParameterTypes();

			for (int i = 0; i < rawMethodParams.size(); i++) {
				JsonNode jsonParam = rawMethodParams.get(i);

				/*
				 * It is important to use getTypeFactory.constructType here instead of
				 * relying on the method parameter type. The knowledge of the actual type is not
				 * directly available. For example the type returned by the method's
				 * getParameterTypes may be just List with no knowledge of the element type. The
				 * parameter object type comes up as LinkedHashMap. constructType gives it that
				 * missing type hierarchy.
				 */
				JavaType javaParamType = this.om.getTypeFactory().constructType(paramTypes[i]);
				Class<?> javaParamClass = javaParamType.getRawClass();

				// Only textual or null JSON values can bind to String parameters
				if (javaParamClass.equals(String.class) && !jsonParam.isTextual() && !jsonParam.isNull()) {
					continue l1;
				}

				try {	
					Object obj = this.om.readValue(this.om.treeAsTokens(jsonParam),javaParamType);
					typedParameters.add(obj);
				} catch (Exception e) {
					/*
					 * If there was an exception, then this method is not the correct candidate
					 * move to the next candidate.
					 */
					logger.debug("Unable to parse candidate method arguments.", e);
					continue l1;
				}
			}

			winnerMethod = candidate;
			break;
		}

		MethodData reqMethodData = new MethodData();

		reqMethodData.setMethod(winnerMethod);
		reqMethodData.setArguments(typedParameters);
		// Set only when no candidate bound but the name exists; for example, a one-argument call
		// to a method that takes two.
		reqMethodData.setHasMismatchArguments(winnerMethod == null && hasPotentialWinnerMethod);

		logger.debug("Winner method is {}", winnerMethod);

		return reqMethodData;
	}

	/**
	 * Normalizes any throwable into a ZebiException and serializes its code, details, message and
	 * extended data as a JSON object. Constraint violations are joined with spaces: the messages
	 * alone go into message, while property path, invalid value and message go into details, for
	 * example "size value '0': must be positive".
	 */
	private String formatErrorMessage(Throwable e) throws JsonGenerationException, JsonMappingException, IOException {
		HashMap<String, Object> errorMap = new HashMap<String, Object>();

		ZebiException ze;
		if (e instanceof ZebiException) {
			ze = (ZebiException) e;
		} else if (e instanceof ConstraintViolationException) {
			Set<ConstraintViolation<?>> violations = ((ConstraintViolationException) e).getConstraintViolations();

			String messages = e.getMessage();
			String details = "";

			if (!violations.isEmpty()) {
				messages = violations.stream()
						.map(constraintViolation -> String.format("%s", constraintViolation.getMessage()))
						.collect(Collectors.joining(" "));
				details = violations.stream().map(constraintViolation -> String.format("%s value '%s': %s",
						constraintViolation.getPropertyPath(), constraintViolation.getInvalidValue(),
						constraintViolation.getMessage())).collect(Collectors.joining(" "));
			}

			ze = new ZebiException(messages, ZebiErrorCode.EZEBI_INVALID_ARGUMENT, details, e);
		} else if (e instanceof NullPointerException) {
			ze = new ZebiException("Null dereferenced", ZebiErrorCode.EZEBI_GENERAL,
					"Invalid null object reference error (NullPointerException)", e);
		} else {
			ze = new ZebiException(e);
		}

		errorMap.put("code", ze.getCode());
		errorMap.put("details", ze.getDetails());
		errorMap.put("message", ze.getMessage());
		errorMap.put("extendedData", ze.getExtendedData());

		return this.om.writeValueAsString(errorMap);
	}

	
	/**
	 * Looks the method up again on the unproxied class, where its declared annotations are
	 * present. If the method carries PolledMethod, a request attribute flags the request as not
	 * refreshing the concurrent session.
	 */
	private void checkForPolledMethodAnnotation(HttpServletRequest request, Object service, Method method) throws NoSuchMethodException, SecurityException, ClassNotFoundException {
		Class originalServiceClass = getOriginalServiceClass(service);
		Method originalMethod = originalServiceClass.getMethod(method.getName(), method.getParameterTypes());
		
		if(originalMethod.getDeclaredAnnotation(PolledMethod.class) != null) {
			request.setAttribute("__spring_security_concurrent_session_do_not_refresh", true);
		}
	}
	
	/**
	 * Finds the class behind a Spring proxy. If the object exposes Advised, the target's class is
	 * used. Otherwise, or if fetching the target fails, the class named by the proxy class name up
	 * to "$$" is used. For example, a.b.Foo$$X resolves to a.b.Foo, and a plain object resolves to
	 * its own class.
	 */
	private Class getOriginalServiceClass(Object service) throws ClassNotFoundException {
		
		Class originalServiceClass = null;
		
		Class<?> serviceInterfaces[] = service.getClass().getInterfaces();
		for(Class<?> interfaceType : serviceInterfaces ) {
			if(interfaceType.isAssignableFrom(Advised.class)) {
				Advised advisedService = (Advised) service;
				TargetSource targetSource = advisedService.getTargetSource();

				// A failure to get the target is swallowed, leaving the class null so the
				// name-based lookup below runs.
				try {
				originalServiceClass = targetSource.getTarget().getClass();
				} catch(Exception e) {
				}
				
				break;
			}
		}
		if(originalServiceClass == null) {
			originalServiceClass = fetchOriginalServiceClassUsingProxyName(service.getClass().getName());
		}
		if(originalServiceClass == null) {
			throw new ZebiException("Irrecoverable error in framework. Unable to proceed.");
		}
		
		return originalServiceClass;
	}
	
	/**
	 * Grants access by annotations on the unproxied class. For UI callers, a method-level
	 * RemotingExclude denies and RemotingInclude grants. When the method has neither, access is
	 * granted only if the class has RemotingDestination and none of its public declared methods
	 * has RemotingInclude. Other callers need PublicWebMethod on the method. A denial throws
	 * AccessDeniedException, which handleException answers with 403.
	 */
	private void checkMethodPermissions(Method winnerMethod, Object service, boolean selsarioUI) throws NoSuchMethodException, ClassNotFoundException {

		// Proceed only if the method is having a public modifier.
		// The annotations are read from the method of the original service class.
		
		Class originalServiceClass = getOriginalServiceClass(service);

		Method method = originalServiceClass.getMethod(winnerMethod.getName(), winnerMethod.getParameterTypes());
			
		if (!Modifier.isPublic(method.getModifiers())) {
			throw new AccessDeniedException("Method is not public.");
		}

		boolean accessGranted = false;

		// Look for the more specific annotations at the method level first,
		// then the general annotations that may appear at the class level of the service
		if (selsarioUI) {
			Annotation annotation = method.getDeclaredAnnotation(RemotingExclude.class);
			if (annotation == null) {
				annotation = method.getDeclaredAnnotation(RemotingInclude.class);
				if (annotation == null) {
					/*
					 * If the service declared @RemotingDestination, and has no method level
					 * included or excluded, then let it through
					 */
					annotation = originalServiceClass.getDeclaredAnnotation(RemotingDestination.class);
					if (annotation != null && !atLeastOneRemotingIncludeMethodPresent(originalServiceClass)) {
						accessGranted = true;
					}
				} else {
					accessGranted = true;
				}
			}
		} else {
			Annotation annotation = method.getDeclaredAnnotation(PublicWebMethod.class);
			accessGranted = (annotation != null);
		}

		if (!accessGranted) {
			throw new AccessDeniedException("No permission to access this method");
		}
	}

	/**
	 * Null results, void methods included, get status 200 and no body. Versioned calls serialize
	 * through the named property filter, built from the caller's version and the release index
	 * map. Unversioned calls use plain serialization, except that with the flag set a String
	 * result is written unquoted, so "ok" goes out as ok rather than "ok" in quotes.
	 */
	private void writeResultToHttpResponse(HttpServletRequest request, Object resultObj, String callerVersion,
			HttpServletResponse response, boolean noJSONFormatting) throws IOException {
		if (resultObj == null) {
			response.setStatus(HttpStatus.OK.value());
			return;
		}

		boolean oldAPI = callerVersion == null;

		String json;
		ObjectMapper mapper = new ObjectMapper();

		// Makes Jackson drop any property backed by a transient field, its getter included, from
		// the output.
		mapper.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true);
		
		if (!oldAPI) {
			FilterProvider filters = new SimpleFilterProvider().addFilter("selsarioDTOFilter",
					new CustomBeanPropertyFilter(callerVersion, versionReleaseIndexMap));

			json = mapper.writer(filters).writeValueAsString(resultObj);
		} else {
			if(noJSONFormatting) {
				if (resultObj instanceof String) {
					json = (String)resultObj;
				} else {
					json = mapper.writeValueAsString(resultObj);
				}
			} else {
				json = mapper.writeValueAsString(resultObj);
			}
		}

		// Disable context save on response commit...
		// In case of basic auth, we don't want the security context saved before the user
		// has a chance to login.
		// See SaveContextOnUpdateOrErrorResponseWrapper and HttpSessionSecurityContextRepository.
		if(request.getAttribute("__spring_security_basic_auth_successful") != null) {
			if(response instanceof SaveContextOnUpdateOrErrorResponseWrapper) {
				((SaveContextOnUpdateOrErrorResponseWrapper)response).disableSaveOnResponseCommitted();
			}
		}
		
		response.setStatus(HttpStatus.OK.value());
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json);
	}

	/**
	 * Cuts the name at the first "$$" when it appears after position 0, then loads that class;
	 * Class.forName throws ClassNotFoundException if the stripped name is not loadable.
	 */
	private Class<?> fetchOriginalServiceClassUsingProxyName(String proxyServiceClassName)
			throws ClassNotFoundException {
		String originalClassName;
		int i = proxyServiceClassName.indexOf("$$");
		if (i > 0) {
			originalClassName = proxyServiceClassName.substring(0, i);
		} else {
			originalClassName = proxyServiceClassName;
		}

		return Class.forName(originalClassName);
	}

	/**
	 * Only public methods declared directly on the class count; inherited methods are not scanned.
	 */
	private boolean atLeastOneRemotingIncludeMethodPresent(Class originalServiceClass) {
		Method declaredMethods[] = originalServiceClass.getDeclaredMethods();
		for (Method method : declaredMethods) {

			if (Modifier.isPublic(method.getModifiers()) && method.getDeclaredAnnotation(RemotingInclude.class) != null) {

				return true;
			}

		}
		return false;
	}

	/**
	 * Creates only the final path element of the location, and only when it does not already
	 * exist.
	 */
	private void constructFileUploadTempDir() {
		File dir = new File(fileUploadTempLocation);
		if (!dir.exists()) {
			dir.mkdir();
		}
	}

	@RequestMapping(value = "/zebi/zebi-info", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public Map<String,String> getZebiInfo() {
		Map<String, String> info = new HashMap<>();
		info.put("model", applianceModel);

		ComplianceInfo complianceInfo = complianceInfoService.getComplianceInfo();
		if(complianceInfo.isComplianceEnabled()) {
			info.put("compliance-msg", complianceInfo.getComplianceMessage());
		}

		return info;
	}

}

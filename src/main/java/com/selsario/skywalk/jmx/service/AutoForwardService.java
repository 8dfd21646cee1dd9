/*
 * Spring around-advice for every method marked @AutoForward: it reads one argument, chosen by the
 * annotation, to decide which node should run the call. A call resolved to the local controller
 * simply proceeds. Otherwise the same method is looked up on the target interface and invoked
 * reflectively on a remote JMX proxy supplied by the base service. Two thread-locals record the
 * node and method a request came from, and getRemoteService checks them so that a request is not
 * forwarded straight back to its origin. The order of this advice among other aspects comes from a
 * configured property.
 */
package com.selsario.skywalk.jmx.service;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseJmxService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.jmx.dto.NodeType;
import com.selsario.skywalk.jmx.dto.TargetNode;
import com.selsario.skywalk.project.service.PoolService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import javax.annotation.PreDestroy;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.jvnet.solaris.libzfs.LibZFS;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;

@Aspect
public class AutoForwardService extends BaseJmxService implements Ordered {
	/**
	 * Native ZFS handle created with the bean and released in stopService when the container
	 * destroys it.
	 */
	private final LibZFS libzfs = new LibZFS();

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private PoolService poolService;

	/**
	 * Cached id of this controller, filled from the cluster service on the first forward to the HA
	 * peer and reused afterwards.
	 */
	private String nodeId;

	/**
	 * Read from the aspect.autoforward.order property and returned by getOrder.
	 */
	@Value("${aspect.autoforward.order}")
	private int aspectOrder;

	/**
	 * Per-thread origin of the request being served; each value stays on the thread until it is
	 * set again.
	 */
	private final static ThreadLocal<String> threadOriginNodeId = new ThreadLocal<>();
	private final static ThreadLocal<String> threadOriginJmxMethod = new ThreadLocal<>();

	@PreDestroy
	public void stopService() {
		if (libzfs != null) {
			libzfs.dispose();
		}
	}

	@Around("execution(* * (..)) && @annotation(com.selsario.skywalk.common.spring.AutoForward)")
	public Object wrap(ProceedingJoinPoint point) throws Throwable {

		// Check if we need to forward this request.
		Method method = MethodSignature.class.cast(point.getSignature()).getMethod();

		// The annotation says which argument picks the target, how to read that argument, and
		// which credentials the remote call uses.
		AutoForward aForward = method.getAnnotation(AutoForward.class);
		int paramIndex = aForward.paramIndex();
		AutoForward.ForwardType paramType = aForward.paramType();
		AutoForward.AuthenticationType authType = aForward.authType();
		Object[] args = point.getArgs();
		logger.trace("Invoke {} with args {}", method.getName(), args);

		// The chosen argument must exist; an index at or past the argument count ends in an
		// invalid-argument error.
		if (paramIndex < args.length) {
			Object targetParam = args[paramIndex];
			TargetNode targetNode = null;

			switch (paramType) {
			case DATA_OBJECT:
				String controllerId = ((BaseDomain)targetParam).getControllerId();
				String secureId = ((BaseDomain)targetParam).getSecureId();

				// Only data ids carry a pool name. The second token after splitting on the divider
				// is that pool, and the divider is applied as a regular expression.
				if (secureId.startsWith(Module.DATA)) {
					String[] tokens = secureId.split(Module.DIVIDER);

					if (tokens.length >= 2) {
						targetNode = getTargetNodeByPoolName(tokens[1], controllerId);
					}
				}

				// A data object whose id yields no node is rejected rather than run locally.
				if (targetNode == null) {
					throw new ZebiException("Data object " + targetParam.getClass().getSimpleName() + "  with invalid secureId " + secureId,
							ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}

				break;
			case DATA_PATH:
				String path = (String)targetParam;
				String poolName = null;

				if (path != null) {
					// For "tank/fs1" the tokens are ["tank","fs1"], so the pool is "tank". For "/"
					// split returns no tokens, so the whole path "/" is used as the pool name.
					String[] tokens = path.split("/");

					poolName = (tokens.length > 0) ? tokens[0] : path;
				}

				targetNode = getTargetNodeByPoolName(poolName, null);
				break;
			case HA_CONTROLLER:
				// The argument must be a non-null Boolean, since it is unboxed in the test below.
				Boolean isLocalNode = (Boolean)targetParam;

				if (isLocalNode) {
					targetNode = TargetNode.HA_LOCAL_CONTROLLER;
				} else {
					targetNode = TargetNode.HA_PEER_CONTROLLER;
					// On the peer the call runs locally, so the parameter becomes true.
					args[paramIndex] = true;
				}

				break;
			case ARRAY_ID:
				String guid = (String)targetParam;
				targetNode = getTargetNodeByArrayId(guid);
				break;
			default:
				throw new ZebiException("Invalid parameter type " + paramType.name(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}

			if (targetNode != null) {
				NodeType nodeType = targetNode.nodeType;

				// Only a local target proceeds in place. Every other type goes through a remote
				// proxy, using the same, possibly rewritten, args array.
				if (nodeType == NodeType.HA_LOCAL_CONTROLLER) {
					// Invoke the method locally.
					logger.trace("Invoke {} locally.", method.getName());
					return point.proceed();
				} else {
					Class<?> targetInterface = getTargetInterface(point.getTarget().getClass()); 
					Object remoteSvc = getRemoteService(targetInterface, targetNode, method.getName(), authType);
					logger.trace("Invoke {} on peer controller.", method.getName());

					try {
						// The method is resolved on the interface by name and parameter types,
						// because the remote proxy implements the interface and not the local
						// class.
						Method targetMethod = targetInterface.getMethod(method.getName(), method.getParameterTypes());
						return targetMethod.invoke(remoteSvc, args);
					} catch (UndeclaredThrowableException ue) {
						throw new ZebiException("Invalid method name " + method.getName());
					} catch (InvocationTargetException ie) {
						// Unwrapping means the caller receives the exception thrown by the remote
						// method itself, not the reflection wrapper.
						throw ie.getCause();
					}
				}
			} else {
				// Can't determine the target node.
				logger.error("Unable to determine the target node to forward method {}", method.getName());
				// Reached when a resolver returns null.
				throw new ZebiException("Unable to find an appropriate array to execute this command", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
			}
		} else {
			logger.error("Invalid paramIndex {} while forwading method {}", paramIndex, method.getName());
			throw new ZebiException("invalid parameter index " + paramIndex, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
	}

	/**
	 * Maps a pool name to a node. Null, "*", "ZebiVarPool" and "All Pools" run locally, and
	 * "ZebiSystem" goes to whichever controller the id names. A valid pool runs where it is
	 * cached, or on the peer if HA is supported and it is an HA pool. Any other valid pool falls
	 * back to local. An invalid name throws.
	 */
	private TargetNode getTargetNodeByPoolName(String poolName, String controllerId) {
		if ((poolName == null) ||
				poolName.equals("*") ||
				poolName.equals("ZebiVarPool") ||
				poolName.equals("All Pools")) {
			return new TargetNode(NodeType.HA_LOCAL_CONTROLLER);
		} else if (poolName.equals("ZebiSystem")) {
			// For controllerId "B" the expected peer name is "ha-controller-b". A null id, or a
			// name that does not match, keeps the call local.
			if ((controllerId != null) && clusterService.getPeerControllerName().equals("ha-controller-" + controllerId.toLowerCase())) {
				return new TargetNode(NodeType.HA_PEER_CONTROLLER);
			} else {
				return new TargetNode(NodeType.HA_LOCAL_CONTROLLER);
			}
		} else if (poolService.isValidPoolName(poolName)) {
			// A cached pool is checked first, so a pool present here never leaves this controller.
			if (poolService.isPoolCached(poolName)) {
				// pool is present on local controller.
				return new TargetNode(NodeType.HA_LOCAL_CONTROLLER);
			} else if (haSupported() && clusterService.isHAPool(poolName)) {
				// HA pool not present locally, so it is served by the peer controller.
				return new TargetNode(NodeType.HA_PEER_CONTROLLER);
			} else {
				logger.error("Unable to find pool {}", poolName);
				return new TargetNode(NodeType.HA_LOCAL_CONTROLLER);
			}
		} else {
			logger.error("Invalid pool name {}", poolName);
			throw new ZebiException("Invalid pool name " + poolName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}
	}

	private TargetNode getTargetNodeByArrayId(String guid) {
		throw new ZebiException("getTargetNodeByArrayId is not supported yet", ZebiErrorCode.COMMAND_NOT_SUPPORTED);
	}

	/**
	 * Builds the proxy for a peer or remote-array target. USER auth selects the user-session
	 * services, and any other auth type selects the machine-account ones. Any other node type
	 * yields null, but wrap only calls this for non-local targets.
	 */
	private <T> T getRemoteService(Class<T> targetInterface, TargetNode targetNode, String methodName, AutoForward.AuthenticationType authType) {
		T remoteSvc = null;

		// Get the jmx connect for authType.
		NodeType nodeType = targetNode.nodeType;
		String originNodeId = getOriginNodeId();
		String originJmxMethod = getOriginJmxMethod();

		if (nodeType == NodeType.HA_PEER_CONTROLLER) {
			// get the session for peer controller.

			if (StringUtil.isEmpty(nodeId)) {
				nodeId = clusterService.getManagementGuid(false);
			}

			// A request whose recorded origin is this controller's id and that arrived for this
			// very method is refused with "resource not found", which stops it being forwarded
			// back and forth between the HA pair.
			if ((originNodeId != null) && originNodeId.equals(nodeId) &&
					methodName.equals(originJmxMethod)) {
				logger.error("Stop forwarding the JMX request {} which was origninated from the HA peer controller {}.", methodName, originNodeId);
				throw new ZebiException("Resource not found", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
			}

			remoteSvc = (authType == AutoForward.AuthenticationType.USER) ?
					getService(targetInterface, false) :
					getMachineService(targetInterface, false);
		} else if (nodeType == NodeType.REMOTE_ARRAY) {
			// The same loop guard applies to a remote array, compared against that target's own
			// node id.
			if ((originNodeId != null) && originNodeId.equals(targetNode.nodeId) &&
					methodName.equals(originJmxMethod)) {
				logger.error("Stop forwarding the JMX request {} which was origninated from {}.", methodName, originNodeId);
				throw new ZebiException("Resource not found", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
			}

			remoteSvc = (authType == AutoForward.AuthenticationType.USER) ?
					getServiceByAddress(targetInterface, targetNode.nodeAddress) :
					getMachineServiceByAddress(targetInterface, targetNode.nodeAddress);
		}

		return remoteSvc;
	}

	/**
	 * Static, so code outside this bean can record the origin before the advice runs on the same
	 * thread.
	 */
	public static void setOriginNodeId(String nodeId) {
		threadOriginNodeId.set(nodeId);
	}

	public static String getOriginNodeId() {
		return threadOriginNodeId.get();
	}

	public static void setOriginJmxMethod(String method) {
		threadOriginJmxMethod.set(method);
	}

	public static String getOriginJmxMethod() {
		return threadOriginJmxMethod.get();
	}

	@Override
	public int getOrder() {
		return aspectOrder;
	}
}

// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import com.ws.wbem.CloseableAddableIterator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMQualifierType;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.Provider;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * In-memory class repository. There is no schema (MOF) here: a class is known because a provider
 * serves it. init registers every provider class found in the packages named by
 * {@link JServerProperties#PROVIDER_PACKAGES}, under the name its getClassName() gives, as a
 * class without properties or methods. Classes and qualifier types can also be created through the
 * server. The subclasses of a class are the registered classes that the schema's constants classes
 * (parts 004-008) derive from it; a class named "CIM_X" also stands for the registered classes
 * "&lt;schema&gt;_X" and "&lt;schema&gt;_&lt;kind&gt;X", whose classes the schema lacks. A class none of these
 * know is invalid. The repository holds no instances.
 */
public class CIMRepository {
    private static final Logger LOG = Logger.getLogger("com.ws.wbem.jserver");
    private static final String[] SCHEMA_PACKAGES = {"com.selsario.wbem.schema.cim.", "com.selsario.wbem.schema.selsario.",
            "com.selsario.wbem.schema.snia."};
    private static final Map<String, Provider> PROVIDERS = new ConcurrentHashMap<String, Provider>();

    private final Map<String, CIMClass> mClasses = new ConcurrentHashMap<String, CIMClass>();
    private final Map<String, CIMQualifierType<?>> mQualifierTypes = new ConcurrentHashMap<String, CIMQualifierType<?>>();

    /**
     * The provider registered for a class, or null.
     */
    static Provider getProvider(String className) {
        return null == className ? null : PROVIDERS.get(key(className));
    }

    public void init(String repositoryDirectory, ProviderHandle handle) throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        for (String pkg : JServerProperties.getProviderPackages().split("\\s*,\\s*")) {
            if (pkg.length() > 0) {
                for (String name : classNames(cl, pkg)) {
                    register(Class.forName(name, false, cl));
                }
            }
        }
        LOG.log(Level.INFO, "{0} provider classes registered", Integer.valueOf(PROVIDERS.size()));
    }

    private void register(Class<?> type) {
        if (!Provider.class.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers())
                || !Modifier.isPublic(type.getModifiers())) {
            return;
        }
        try {
            Provider provider = (Provider) type.getConstructor().newInstance();
            String className = (String) classNameMethod(type).invoke(provider);
            if (null == className || null != PROVIDERS.get(key(className))) {
                LOG.log(Level.FINE, "Not registered: {0} for {1}", new Object[] {type.getName(), className});
                return;
            }
            PROVIDERS.put(key(className), provider);
            mClasses.put(key(className), new CIMClass(path(className), null, null, null, null));
        } catch (Throwable t) {
            LOG.log(Level.FINE, "Not registered: " + type.getName(), t);
        }
    }

    private static Method classNameMethod(Class<?> type) throws NoSuchMethodException {
        for (Class<?> c = type; null != c; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getClassName");
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(type.getName() + ".getClassName()");
    }

    private static List<String> classNames(ClassLoader cl, String pkg) throws IOException {
        String dir = pkg.replace('.', '/');
        List<String> names = new ArrayList<String>();
        Enumeration<URL> urls = cl.getResources(dir);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                for (JarEntry e : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                    addClassName(names, e.getName());
                }
            } else if ("file".equals(url.getProtocol())) {
                String root = new File(url.getPath()).getAbsolutePath();
                walk(new File(root), root.substring(0, root.length() - dir.length()), names);
            }
        }
        List<String> inPackage = new ArrayList<String>();
        for (String name : names) {
            if (name.startsWith(pkg + ".")) {
                inPackage.add(name);
            }
        }
        return inPackage;
    }

    private static void walk(File file, String root, List<String> names) {
        File[] children = file.listFiles();
        if (null == children) {
            addClassName(names, file.getAbsolutePath().substring(root.length()).replace(File.separatorChar, '/'));
            return;
        }
        for (File child : children) {
            walk(child, root, names);
        }
    }

    private static void addClassName(List<String> names, String entry) {
        if (entry.endsWith(".class") && entry.indexOf('$') < 0) {
            names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
        }
    }

    private static String key(String className) {
        return className.toLowerCase(Locale.ROOT);
    }

    private static CIMObjectPath path(String className) {
        return new CIMObjectPath(null, null, null, null, className, null);
    }

    /**
     * Same name, a registered "&lt;schema&gt;_X" or "&lt;schema&gt;_&lt;kind&gt;X" (SELSARIO_ConcreteStoragePool for
     * CIM_StoragePool; associations only by their own name) for the asked "CIM_X", or a class that the schema
     * (its constants classes, parts 004-008) derives from the asked one.
     */
    private static boolean isSubclass(String className, String of) {
        for (Class<?> c = schemaClass(className); null != c; c = c.getSuperclass()) {
            if (c.getSimpleName().equalsIgnoreCase(of + "Constants")) {
                return true;
            }
        }
        String name = className.substring(className.indexOf('_') + 1);
        return className.equalsIgnoreCase(of) || (of.regionMatches(true, 0, "CIM_", 0, 4) && (name.equalsIgnoreCase(of.substring(4))
                || (name.toLowerCase(Locale.ROOT).endsWith(of.substring(4).toLowerCase(Locale.ROOT))
                        && !(getProvider(className) instanceof PullAssociatorProvider))));
    }

    /**
     * The constants class that the schema has for a CIM class, or null.
     */
    private static Class<?> schemaClass(String className) {
        for (String pkg : SCHEMA_PACKAGES) {
            try {
                return Class.forName(pkg + className + "Constants", false, CIMRepository.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // not in this part of the schema
            }
        }
        return null;
    }

    /**
     * A class is known when a provider serves it, the schema has it, or it stands for registered classes.
     */
    private boolean isKnown(String className) {
        if (null != mClasses.get(key(className)) || null != schemaClass(className)) {
            return true;
        }
        for (CIMClass c : mClasses.values()) {
            if (isSubclass(c.getName(), className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the registrations; the provider factory closes the providers it started.
     */
    public void shutdown() {
        PROVIDERS.clear();
        mClasses.clear();
    }

    public CIMClass getClass(CIMObjectPath op, boolean localOnly, boolean includeQualifiers) throws WBEMException {
        CIMClass c = null == op.getObjectName() ? null : mClasses.get(key(op.getObjectName()));
        if (null == c) {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Class not found: " + op.getObjectName());
        }
        return c.filterProperties(localOnly, includeQualifiers);
    }

    public void createClass(CIMClass cc) throws WBEMException {
        if (null != mClasses.get(key(cc.getName()))) {
            throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, cc.getName());
        }
        mClasses.put(key(cc.getName()), cc);
    }

    public void modifyClass(CIMClass cc) throws WBEMException {
        getClass(cc.getObjectPath(), false, true);
        mClasses.put(key(cc.getName()), cc);
    }

    public void deleteClass(CIMObjectPath op) throws WBEMException {
        getClass(op, false, false);
        mClasses.remove(key(op.getObjectName()));
    }

    /**
     * The registered classes that stand under the given class (all of them for a path without a
     * class name); with deep false the class itself is left out.
     */
    public CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath op, boolean deep, boolean includeQualifiers,
            boolean includeClassOrigin) throws WBEMException {
        List<CIMClass> result = new ArrayList<CIMClass>();
        String of = op.getObjectName();
        if (null != of && of.length() > 0 && !isKnown(of)) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, "Invalid class: " + of);
        }
        for (CIMClass c : mClasses.values()) {
            if (null == of || of.length() == 0 || (isSubclass(c.getName(), of) && !c.getName().equalsIgnoreCase(of))) {
                result.add(c.filterProperties(false, includeQualifiers));
            }
        }
        return new CloseableAddableIterator<CIMClass>(result);
    }

    public CloseableIterator<CIMObjectPath> enumerateClassNames(CIMObjectPath op, boolean deep) throws WBEMException {
        List<CIMObjectPath> result = new ArrayList<CIMObjectPath>();
        CloseableIterator<CIMClass> classes = enumerateClasses(op, deep, false, false);
        while (classes.hasNext()) {
            CIMClass c = classes.next();
            result.add(new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), c.getName(), null));
        }
        return new CloseableAddableIterator<CIMObjectPath>(result);
    }

    /**
     * Every association class whose provider is registered (narrowed to assocClass when given):
     * without a schema the repository cannot tell which of them refer to the object, so each
     * association provider answers for itself.
     */
    public CloseableIterator<CIMClass> referenceClasses(CIMObjectPath op, String assocClass, String role,
            String resultClass, boolean includeQualifiers) throws WBEMException {
        List<CIMClass> result = new ArrayList<CIMClass>();
        for (CIMClass c : mClasses.values()) {
            if (getProvider(c.getName()) instanceof PullAssociatorProvider
                    && (null == assocClass || assocClass.length() == 0 || isSubclass(c.getName(), assocClass))) {
                result.add(c.filterProperties(false, includeQualifiers));
            }
        }
        return new CloseableAddableIterator<CIMClass>(result);
    }

    public CloseableIterator<CIMClass> associatorClasses(CIMObjectPath op, String assocClass, String resultClass,
            String role, String resultRole, boolean includeQualifiers) throws WBEMException {
        return referenceClasses(op, assocClass, role, resultClass, includeQualifiers);
    }

    /**
     * The repository holds no instances: they all come from providers.
     */
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
        return new CloseableAddableIterator<CIMInstance>(Collections.<CIMInstance>emptyList());
    }

    public CIMQualifierType<?> getQualifierType(CIMObjectPath op) throws WBEMException {
        CIMQualifierType<?> q = null == op.getObjectName() ? null : mQualifierTypes.get(key(op.getObjectName()));
        if (null == q) {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "Qualifier type not found: " + op.getObjectName());
        }
        return q;
    }

    public void createQualifierType(CIMQualifierType<?> q) throws WBEMException {
        mQualifierTypes.put(key(q.getObjectPath().getObjectName()), q);
    }

    public void modifyQualifierType(CIMQualifierType<?> q) throws WBEMException {
        getQualifierType(q.getObjectPath());
        createQualifierType(q);
    }

    public void deleteQualifierType(CIMObjectPath op) throws WBEMException {
        getQualifierType(op);
        mQualifierTypes.remove(key(op.getObjectName()));
    }

    public CloseableIterator<CIMQualifierType<?>> enumerateQualifierTypes(CIMObjectPath op) throws WBEMException {
        return new CloseableAddableIterator<CIMQualifierType<?>>(new ArrayList<CIMQualifierType<?>>(mQualifierTypes.values()));
    }
}

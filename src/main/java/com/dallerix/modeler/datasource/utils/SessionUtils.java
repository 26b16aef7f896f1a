/*
 * Wraps Pentaho platform and Spring Security calls around the current session. It reads and
 * case-folds role lists, tests anonymous or logged-in state, switches the session to another user,
 * and runs a Callable as another user, a role, anonymous or the system. A role run creates a
 * temporary user, assigns it the role, runs the Callable, then deletes the user, all while
 * ROLE_USER_LOCK is held. In product mode, which the static block detects by checking whether
 * CHECK_PRO_DIR exists, the user's "display" setting is read once per session to set the locale.
 * State is shared through static fields and through two session attributes: "roles", which
 * loginUser writes and the role getters read, and "isLocaleInited".
 */
package com.dallerix.modeler.datasource.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pentaho.metadata.messages.LocaleHelper;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPluginManager;
import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.api.usersettings.pojo.IUserSetting;
import org.pentaho.platform.engine.core.solution.PentahoSessionParameterProvider;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.UserSession;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.web.http.api.resources.SystemResource;
import org.pentaho.platform.web.http.api.resources.User;
import org.pentaho.platform.web.http.api.resources.services.UserRoleDaoService;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.Assert;

public class SessionUtils {

    protected static final Log logger = LogFactory.getLog(SessionUtils.class);

    /**
     * Single shared DAO that runAsUserOrRole uses to create temporary role users, bind roles to
     * them and delete them.
     */
    private static UserRoleDaoService userRoleDaoService = new UserRoleDaoService();

    /** Held while a temporary role user exists, so that runs as a role never create or delete it under each other. */
    private static final ReentrantLock ROLE_USER_LOCK = new ReentrantLock();

    /**
     * Read once at class load from the system settings, with a built-in default; isAnonymous and
     * isLogged compare names against it ignoring case.
     */
    public static String ANONYMOUS_USERNAME = PentahoSystem.getSystemSetting("anonymous-authentication/anonymous-user", "anonymousUser");

    /**
     * Compared ignoring case by isAnonymousRole; a run as this role goes through runAsAnonymous
     * and creates no temporary user.
     */
    public static String ANONYMOUS_ROLENAME = PentahoSystem.getSystemSetting("anonymous-authentication/anonymous-role", "Anonymous");

    public static String AUTHENTICATED_ROLENAME = "Authenticated";

    /**
     * Resolved against the solution path; whether it exists decides product mode in the static
     * block below.
     */
    public static String CHECK_PRO_DIR = PentahoSystem.getApplicationContext().getSolutionPath("../tomcat/webapps/console");

    private static boolean isProduct = false;

    static {
        // Checked once at class load, so isProduct keeps this answer for the life of the class.
        File file = new File(CHECK_PRO_DIR);
        isProduct = file.exists();
        if (isProduct) {
            logger.debug("This is a product.");
        } else {
            logger.debug("This is a plugin.");
        }
    }

    public static boolean isProduct() {
        return isProduct;
    }

    /**
     * Takes the last size digits of the current time in milliseconds, e.g. a time string ending in
     * 12345 with size 3 gives "345"; a size above the string length makes substring throw.
     */
    private static String randomFromTime(int size) {
        String s = "" + System.currentTimeMillis();
        return s.substring(s.length() - size);
    }

    /**
     * Returns null rather than an empty array when the session has no roles.
     */
    public static String[] getPlatformRolesFromSession() {
        List<String> rtn = getPlatformRolesListFromSession(PentahoSessionHolder.getSession());
        return rtn != null ? rtn.toArray(new String[0]) : null;
    }

    /**
     * A null lower returns the list unchanged, true lower-cases each role and false upper-cases
     * each role; a null list stays null.
     */
    public static List<String> getPlatformRolesListFromSession(Boolean lower) {
        List<String> roles = getPlatformRolesListFromSession(PentahoSessionHolder.getSession());
        if (lower == null) {
            return roles;
        }

        return toLowerOrUpper(roles, lower);
    }

    /**
     * Reads another user's roles by running as that user, because the getter only sees the current
     * session and security context. A name equal to the current user, ignoring case, skips the
     * switch. The one-slot array lets the anonymous Callable pass its result out. It starts as an
     * empty list, so a swallowed failure of runAsUser yields an empty list, while the inner call
     * may still set it to null when the user has no roles.
     */
    public static List<String> getPlatformRolesListFromSession(String name, final Boolean lower) {
        if (PentahoSessionHolder.getSession().getName().equalsIgnoreCase(name)) {
            return getPlatformRolesListFromSession(lower);
        }

        final List<String>[] result = new List[1];
        result[0] = new ArrayList<String>(0);
        // Copies the session locale into the metadata LocaleHelper before switching, so code run
        // in the other user's context sees the same locale.
        if (LocaleHelper.getLocale() != PentahoSessionHolder.getSession().getLocale()) {
            LocaleHelper.setLocale(PentahoSessionHolder.getSession().getLocale());
        }
        try {
            SecurityHelper.getInstance().runAsUser(name, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    result[0] = getPlatformRolesListFromSession(lower);
                    return null;
                }
            });
        } catch (Exception ex) {
            ;
        }
        return result[0];
    }

    /**
     * 获取当前session的所有角色
     *
     * @return 角色列表
     */
    public static List<String> getPlatformRolesListFromSession() {
        return getPlatformRolesListFromSession(PentahoSessionHolder.getSession());
    }

    public static String[] getPlatformRolesFromSession(IPentahoSession session) {
        List<String> rtn = getPlatformRolesListFromSession(session);
        return rtn != null ? rtn.toArray(new String[0]) : null;
    }

    /**
     * Prefers the "roles" attribute that loginUser stores on the session and falls back to the
     * authorities of the Spring Security context. Gives null when there are no authorities,
     * otherwise a sorted list; e.g. Power User and Authenticated come back as Authenticated, Power
     * User.
     */
    public static List<String> getPlatformRolesListFromSession(IPentahoSession session) {

        // 各种姿势获取用户roles
        Collection<? extends GrantedAuthority> gAuths = (Collection<? extends GrantedAuthority>) session
                .getAttribute("roles");

        if (gAuths == null) {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // With no roles attribute and no Authentication in the context, this throws
            // IllegalStateException instead of returning null.
            Assert.state(authentication != null);

            gAuths = authentication.getAuthorities();
        }

        List<String> rtn = null;
        if (gAuths != null && gAuths.size() > 0) {
            rtn = new ArrayList<String>();

            for (GrantedAuthority auth : gAuths) {
                rtn.add(auth.getAuthority());
            }

            // Natural String order, so it is case-sensitive: upper-case names sort before
            // lower-case ones.
            Collections.sort(rtn); // 排序
        }

        return rtn;
    }

    public static List<String> toLowerOrUpper(List<String> roles, boolean lower) {

        if (roles == null) {
            return null;
        }

        // Builds a new list each time; the input list is left unchanged.
        List<String> rolesLower = new ArrayList<String>(roles.size());

        if (lower) {
            for (String role : roles) {
                rolesLower.add(role.toLowerCase());
            }
        } else {
            for (String role : roles) {
                rolesLower.add(role.toUpperCase());
            }
        }

        return rolesLower;
    }

    /**
     * Switches the current session to loginUser. It builds a new UserSession that keeps the old
     * session id, stores the user's authorities as the "roles" attribute that the role getters
     * read first, replaces the security context and runs session startup. An existing
     * authenticated Authentication with the same name, compared case-sensitively, leaves
     * everything as it is. Failures are reported as success false with the exception message
     * instead of being thrown.
     */
    public static JSONObject loginUser(String loginUser) {
        JSONObject result = new JSONObject();
        try {
            IPentahoSession origSession = PentahoSessionHolder.getSession();
            String sessionId = origSession.getId();

            final Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
            if ((existingAuth != null) && existingAuth.getName().equals(loginUser) && existingAuth.isAuthenticated()) {
                result.put("msg", "login success already");
                result.put("success", true);
            } else {
                // The parameter provider wraps the original session, because it is built before
                // setSession swaps in the new one.
                PentahoSessionParameterProvider params = new PentahoSessionParameterProvider(
                        PentahoSessionHolder.getSession());

                UserSession newSession = new UserSession(loginUser,
                        sessionId, org.pentaho.platform.util.messages.LocaleHelper.getLocale(), true, params);

                // Setting the new session first makes the getSession calls below, including the
                // roles attribute and sessionStartup, act on it.
                PentahoSessionHolder.setSession(newSession);

                Authentication auth = SecurityHelper.getInstance().createAuthentication(loginUser);
                PentahoSessionHolder.getSession().setAttribute("roles", auth.getAuthorities());
                // Clearing replaces the whole context rather than only its Authentication.
                SecurityContextHolder.clearContext();
                SecurityContextHolder.getContext().setAuthentication(auth);

                PentahoSystem.sessionStartup(PentahoSessionHolder.getSession(), params);

                // set the authentication again after session startup
                SecurityContextHolder.getContext().setAuthentication(auth);

                result.put("msg", "login success");
                result.put("success", true);
                // jsessionid is the id of the original session, which the new session reuses.
                result.put("jsessionid", sessionId);
            }
        } catch (Exception ex) {
            try {
                result.put("msg", "login fail:" + ex.getMessage());
                result.put("success", false);
            } catch (Exception e) {
                ;
            }
        }

        return result;
    }

    /**
     * Unlike isLogged, this ignores isAuthenticated: any non-anonymous name counts as not
     * anonymous, even when its Authentication is not authenticated.
     */
    public static boolean isAnonymous(Authentication existingAuth) {
        if (existingAuth == null) {
            return true;
        } else if (ANONYMOUS_USERNAME.equalsIgnoreCase(existingAuth.getName())) {
            return true;
        }

        return false;
    }

    public static boolean isAnonymousRole(String role) {
        if (ANONYMOUS_ROLENAME.equalsIgnoreCase(role)) {
            return true;
        }

        return false;
    }

    public static boolean isAuthenticatedRole(String role) {
        if (AUTHENTICATED_ROLENAME.equalsIgnoreCase(role)) {
            return true;
        }

        return false;
    }

    public static boolean isLogged() {
        Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
        return isLogged(existingAuth);
    }

    /**
     * Returns null when the security context holds no Authentication.
     */
    public static String fetchUsername() {
        Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();

        if (existingAuth != null) {
            return existingAuth.getName();
        }

        return null;
    }

    /**
     * False for no Authentication or for the anonymous user name, ignoring case; otherwise the
     * Authentication's own isAuthenticated flag decides.
     */
    public static boolean isLogged(Authentication existingAuth) {
        if (existingAuth == null) {
            return false;
        } else if (ANONYMOUS_USERNAME.equalsIgnoreCase(existingAuth.getName())) {
            return false;
        }

        return existingAuth.isAuthenticated();
    }

    /**
     * 既可以指定运行身份user，也可以指定运行角色role
     */
    public static <T> T runAsUserOrRole(Callable<T> callable, String runuser, String runrole) throws Exception {
        // Set only when a temporary role user is being created; the finally block then deletes
        // that user and releases ROLE_USER_LOCK, which is taken on the same path.
        String deleteUser = null;

        try {
            // 无runner，或者用户runner与当前用户一致（runuser一定要取名字而非id）
            if ((StringUtils.isEmpty(runuser) && StringUtils.isEmpty(runrole))
                    || PentahoSessionHolder.getSession().getName().equalsIgnoreCase(runuser)) {
                // No switch is needed here: the callable runs directly, with no permission check
                // and with its exceptions passed on unwrapped; runuser is compared with the
                // session name ignoring case.
                return callable.call();
            }

            // Any real switch of identity needs the administerSecurity permission that
            // canAdminister checks.
            if (!canAdminister()) {
                throw new Exception(PentahoSessionHolder.getSession().getName() + " can not run as other else");
            }

            // A non-empty runuser wins over runrole, so a role user is only made when runuser is
            // empty. Example: runrole Sales gives the user _sys_role_Sales, which is created,
            // bound to Sales, used for the run, then deleted.
            if (StringUtils.isEmpty(runuser) && !StringUtils.isEmpty(runrole)) {
                runuser = "_sys_role_" + runrole;

                // 如果是匿名用户，不需要创建用户
                if (!SessionUtils.isAnonymousRole(runrole)) {
                    // The lock stays held through the callable and the deletion, so role runs from
                    // different threads run one at a time; the same thread may re-enter it.
                    ROLE_USER_LOCK.lock();
                    // Assigned before the user is created, so a failed creation still goes through
                    // the delete and unlock in finally.
                    deleteUser = runuser;

                    // 创建pentaho临时用户对象，密码带随机串
                    User user = new User(runuser, "_sys_role_" + runrole + UUID.randomUUID());
                    try {
                        // Only the user is created for the Authenticated role; any other role is
                        // also assigned to it. A failure in either call surfaces as the wrapped
                        // exception below.
                        userRoleDaoService.createUser(user);

                        // 如果role为Authenticated，代表当前这个runuser只需要绑定“Authenticated”角色
                        if (!isAuthenticatedRole(runrole)) {
                            // 用户创建后，绑定对应角色
                            // 颗粒度需要更精细，能直接运行为某个用户，但多用户有相同角色，该角色管理员应该需要具备运行角色所有权限的能力
                            userRoleDaoService.assignRolesToUser(runuser, runrole);
                        }
                    } catch (Exception e) {
                        throw new Exception("创建角色用户失败", e);
                    }
                }
            }

            // 存在极端情况，当前Session的locale并未被设置，相关线程取不到值
            if (LocaleHelper.getLocale() != PentahoSessionHolder.getSession().getLocale()) {
                LocaleHelper.setLocale(PentahoSessionHolder.getSession().getLocale());
            }

            try {
                // 角色及匿名用户处理情况
                if (isAnonymousRole(runrole)) {
                    // The anonymous role is checked on runrole alone, so it wins even when a
                    // runuser was given; in that case the _sys_role_ name built above is never
                    // created or used.
                    return SecurityHelper.getInstance().runAsAnonymous(callable);
                }

                return SecurityHelper.getInstance().runAsUser(runuser, callable);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure of the run, including one thrown by the callable, reaches the caller
                // wrapped with its cause.
                throw new Exception("execute error", e);
            }
        } finally {
            if (deleteUser != null) {
                try {
                    // The inner finally releases the lock even when the deletion throws.
                    userRoleDaoService.deleteUsers(deleteUser);
                } finally {
                    ROLE_USER_LOCK.unlock();
                }
            }
        }
    }

    public static <T> T runAsSystem(Callable<T> callable) throws Exception {
        // When the current session already belongs to the configured single-tenant admin, the
        // callable runs as it is; otherwise the platform's system identity is used.
        String singleTenantAdmin = PentahoSystem.get(String.class, "singleTenantAdminUserName", null);
        if (singleTenantAdmin.equals(PentahoSessionHolder.getSession().getName())) {
            return callable.call();
        }

        return SecurityHelper.getInstance().runAsSystem(callable);
    }

    /**
     * Reads the user's "display" setting, a JSON array of objects with id and value. A "language"
     * entry that differs from the current locale is applied through
     * SystemResource.setLocaleOverride; a "timezone" entry is only reported. Example:
     * [{"id":"language","value":"fr"},{"id":"timezone","value":"UTC"}] under locale en gives
     * {"locale":"fr","timezone":"UTC"}.
     */
    public static JSONObject initDisplay() {

        String locale = null, curLocale, timezone = null;
        JSONObject result = new JSONObject();
        IUserSettingService settingsService = getUserSettingService();
        IUserSetting userSetting = settingsService.getUserSetting("display", null);
        String settingValue = userSetting == null ? null : userSetting.getSettingValue();
        curLocale = org.pentaho.platform.util.messages.LocaleHelper.getLocale().toString();

        if (StringUtils.isNotEmpty(settingValue)) {
            try {
                JSONArray json = new JSONArray(settingValue);
                int size = json.length();
                JSONObject piece;
                String id;
                for (int i = 0; i < size; i++) {
                    // A non-object element gives a null piece; the resulting exception is
                    // swallowed and stops the loop, keeping the values read so far.
                    piece = json.optJSONObject(i);
                    id = piece.optString("id");

                    if ("language".equals(id)) {
                        locale = piece.optString("value");
                        if (!curLocale.equals(locale) && StringUtils.isNotEmpty(locale)) {
                            new SystemResource().setLocaleOverride(locale);
                        }
                    } else if ("timezone".equals(id)) {
                        timezone = piece.optString("value");
                    }
                }
            } catch (Exception ex) {
                ;
            }
        }

        // Without a stored language the current locale is reported, so the result always has a
        // locale.
        if (StringUtils.isEmpty(locale)) {
            locale = curLocale;
        }

        try {
            result.put("locale", locale);
            if (StringUtils.isNotEmpty(timezone)) {
                result.put("timezone", timezone);
            }
        } catch (JSONException e) {
            ;
        }

        return result;
    }

    /**
     * Resolved for the current session on each call.
     */
    public static IUserSettingService getUserSettingService() {
        return PentahoSystem.get(IUserSettingService.class, PentahoSessionHolder.getSession());
    }

    /**
     * Asks the authorization policy about the org.pentaho.security.administerSecurity action;
     * runAsUserOrRole requires it for any identity switch.
     */
    public static boolean canAdminister() {
        IAuthorizationPolicy policy = PentahoSystem.get(IAuthorizationPolicy.class);
        return policy.isAllowed("org.pentaho.security.administerSecurity");
    }

    /**
     * Checks a username and password against the platform AuthenticationProvider without storing
     * the result in the security context. A missing provider, a result that is not authenticated
     * or any exception is printed to standard error and gives false.
     */
    public static boolean sysVerify(String username, String password) {
        IPentahoSession pentahoSession = PentahoSessionHolder.getSession();

        AuthenticationProvider authenticator = PentahoSystem.get(AuthenticationProvider.class, pentahoSession);
        if (authenticator == null) {
            System.err.println("AuthenticationProvider not found");
            return false;
        }

        try {
            Authentication authentication = authenticator
                    .authenticate(new UsernamePasswordAuthenticationToken(username, password));
            if (authentication.isAuthenticated()) {
                return true;
            }
            System.err.println("Logged-in user re-authentication failed");
        } catch (AuthenticationException e) {
            System.err.println("Logged-in user re-authentication failed");
        } catch (Exception e) {
            System.err.println("Logged-in user failed:" + e.getMessage());
        }

        return false;
    }

    public static List<String> fetchPlugins() {
        IPluginManager pluginManager = PentahoSystem.get(IPluginManager.class);
        List<String> plugins = pluginManager.getRegisteredPlugins();
        List<String> result = new ArrayList<String>();
        for (String plugin : plugins) {
            // Keeps registered plugin ids that start with the literal prefix datafor, compared
            // case-sensitively, in the manager's order.
            if (plugin.startsWith("datafor")) {
                result.add(plugin);
            }
        }
        return result;
    }

    public static Locale fetchLocale() {
        // Only product mode applies the user's display setting, and initDisplay runs once per
        // session, marked by the isLocaleInited attribute, so later calls skip reading the
        // setting. In plugin mode the locale is returned as it is.
        if (isProduct()) {
            if (!Boolean.TRUE.equals(PentahoSessionHolder.getSession().getAttribute("isLocaleInited"))) {
                initDisplay();
                PentahoSessionHolder.getSession().setAttribute("isLocaleInited", true);
            }
        }

        return org.pentaho.platform.util.messages.LocaleHelper.getLocale();
    }
}

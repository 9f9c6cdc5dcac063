/*
 * Reports whether a first administrator still has to be created, and creates one. The account
 * comes from the user account service, and an ADMIN group membership for it starts now. Both
 * public methods are synchronized on the instance and open their own execution context. Each turns
 * authorization off, turns it back on only when it was not already off, and destroys the context
 * afterwards. Setup counts as done once any member of ADMIN or ADMIN_ADV exists, and it is never
 * required in a reserved demo runtime.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;

/**
 * Creates the first suite-level administrator through Cyrono's user account service.
 */
public final class SuiteAccountSetupService {

  private final ExecutionContextFactory ecf;

  public SuiteAccountSetupService(ExecutionContextFactory ecf) {
    this.ecf = ecf;
  }

  private boolean configured(ExecutionContext ec) {
    return ec.getEntity().find("cyrono.security.UserGroupMember")
            .condition("userGroupId", "ADMIN").count() > 0
        || ec.getEntity().find("cyrono.security.UserGroupMember")
            .condition("userGroupId", "ADMIN_ADV").count() > 0;
  }

  public synchronized Map<String, Object> status() {
    ExecutionContext ec = ecf.getExecutionContext();
    boolean disabled = ec.getArtifactExecution().disableAuthz();
    try {
      boolean required = !SuiteDemoEnvironment.isReservedRuntime(ecf)
          && !configured(ec);
      return Map.of("required", required);
    } finally {
      if (!disabled) ec.getArtifactExecution().enableAuthz();
      ec.destroy();
    }
  }

  public synchronized Map<String, Object> initialize(
      String username, String password, String confirmPassword) {
    // The username must be 3 to 64 letters, digits, dots, underscores, at signs or hyphens. The
    // password needs at least 12 characters and must equal the confirmation. Bad input is rejected
    // before any context is opened.
    if (username == null || !username.matches("[A-Za-z0-9._@-]{3,64}")
        || password == null || password.length() < 12
        || !password.equals(confirmPassword)) {
      throw new IllegalArgumentException("套件用户名需为 3–64 位字母、数字或 ._@-，密码至少 12 位且两次一致。");
    }

    ExecutionContext ec = ecf.getExecutionContext();
    boolean disabled = ec.getArtifactExecution().disableAuthz();
    boolean began = false;
    try {
      if (SuiteDemoEnvironment.isReservedRuntime(ecf)) {
        throw new IllegalStateException("独立演示环境使用专用财务账户准备，不能创建普通套件管理员。");
      }
      // The configured check and the membership insert run inside this transaction. began records
      // whether this call started it, and only then does this call commit or roll back.
      began = ec.getTransaction().begin(null);
      if (configured(ec)) {
        throw new IllegalStateException("套件已有管理员，请登录既有账号或联系部署管理员找回。");
      }
      if (ec.getEntity().find("cyrono.security.UserGroup")
          .condition("userGroupId", "ADMIN").one() == null) {
        throw new IllegalStateException("套件原生 ADMIN 配置尚未初始化，请检查部署数据。");
      }

      Map<String, Object> account = ec.getService().sync()
          .name("org.cyrono.impl.UserServices.create#UserAccount")
          .parameters(Map.of("username", username,
              "newPassword", password, "newPasswordVerify", confirmPassword))
          .call();
      // A service error message, a null result or a missing userId each abort, so no group
      // membership is written for an account that was not created.
      if (ec.getMessage().hasError() || account == null
          || account.get("userId") == null) {
        throw new IllegalStateException("套件账号创建未完成，请检查用户名是否已占用及密码规则。");
      }

      String userId = account.get("userId").toString();
      ec.getEntity().makeValue("cyrono.security.UserGroupMember")
          .setAll(Map.of("userGroupId", "ADMIN", "userId", userId,
              "fromDate", new Timestamp(System.currentTimeMillis())))
          .create();
      if (began) ec.getTransaction().commit();
      return Map.of("required", false, "username", username);
    } catch (RuntimeException error) {
      // Any runtime failure, including the state checks above, is rolled back before being
      // rethrown.
      if (began) ec.getTransaction().rollback("Local suite account setup failed", error);
      throw error;
    } finally {
      if (!disabled) ec.getArtifactExecution().enableAuthz();
      ec.destroy();
    }
  }
}

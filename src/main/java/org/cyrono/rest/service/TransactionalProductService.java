/*
 * Runs each product write method of the parent class inside a transaction. runWriteOperation
 * begins it, runs the parent method and commits on a normal result. It rolls back when the result
 * map carries error=true or when an exception escapes. Exceptions become an INTERNAL_ERROR map, so
 * these overrides return a map instead of throwing Exception subclasses. The flag that begin
 * returns is passed to every commit and rollback call, and finally rolls back once more if neither
 * commit nor rollback completed.
 */
package org.cyrono.rest.service;

import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionalProductService extends ProductService {

    private static final Logger logger = LoggerFactory.getLogger(TransactionalProductService.class);

    /**
     * Used here only to get the context whose transaction wraps each write.
     */
    private final ExecutionContextFactory ecf;

    public TransactionalProductService(ExecutionContextFactory ecf) {
        super(ecf);
        this.ecf = ecf;
    }

    @Override
    public Map<String, Object> createProduct(Map<String, Object> data) {
        // The lambda calls super, so the parent's logic runs inside the transaction; the message
        // labels both the log line and any returned error text.
        return runWriteOperation("Error creating product", () -> super.createProduct(data));
    }

    @Override
    public Map<String, Object> updateProduct(String productId, Map<String, Object> data) {
        return runWriteOperation("Error updating product " + productId, () -> super.updateProduct(productId, data));
    }

    @Override
    public Map<String, Object> toggleStatus(String productId) {
        return runWriteOperation("Error toggling product status " + productId, () -> super.toggleStatus(productId));
    }

    @Override
    public Map<String, Object> addPrice(String productId, Map<String, Object> data) {
        return runWriteOperation("Error adding product price " + productId, () -> super.addPrice(productId, data));
    }

    @Override
    public Map<String, Object> updatePrice(String productId, String productPriceId, Map<String, Object> data) {
        return runWriteOperation("Error updating product price " + productId + "/" + productPriceId,
                () -> super.updatePrice(productId, productPriceId, data));
    }

    @Override
    public Map<String, Object> deletePrice(String productId, String productPriceId) {
        return runWriteOperation("Error deleting product price " + productId + "/" + productPriceId,
                () -> super.deletePrice(productId, productPriceId));
    }

    @Override
    public Map<String, Object> addCategory(String productId, String productCategoryId) {
        return runWriteOperation("Error adding product category " + productId + "/" + productCategoryId,
                () -> super.addCategory(productId, productCategoryId));
    }

    @Override
    public Map<String, Object> removeCategory(String productId, String productCategoryId) {
        return runWriteOperation("Error removing product category " + productId + "/" + productCategoryId,
                () -> super.removeCategory(productId, productCategoryId));
    }

    @Override
    public Map<String, Object> addIdentification(String productId, Map<String, Object> data) {
        return runWriteOperation("Error adding product identification " + productId,
                () -> super.addIdentification(productId, data));
    }

    @Override
    public Map<String, Object> updateIdentification(String productId, String productIdTypeEnumId,
            Map<String, Object> data) {
        return runWriteOperation("Error updating product identification "
                        + productId + "/" + productIdTypeEnumId,
                () -> super.updateIdentification(productId, productIdTypeEnumId, data));
    }

    @Override
    public Map<String, Object> deleteIdentification(String productId, String productIdTypeEnumId) {
        return runWriteOperation("Error deleting product identification "
                        + productId + "/" + productIdTypeEnumId,
                () -> super.deleteIdentification(productId, productIdTypeEnumId));
    }

    private Map<String, Object> runWriteOperation(String logMessage, ProductWriteOperation operation) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean beganTransaction = false;
        boolean transactionFinished = false;
        try {
            // begin runs inside try, so if it throws, beganTransaction stays false and that false
            // is what the catch passes to rollback.
            beganTransaction = ec.getTransaction().begin(null);
            Map<String, Object> result = operation.run();
            // An error map from the parent rolls back the work but is returned unchanged to the
            // caller.
            if (isErrorResult(result)) {
                ec.getTransaction().rollback(beganTransaction, logMessage, null);
                transactionFinished = true;
                return result;
            }

            // If commit throws, transactionFinished is still false, so the catch block attempts a
            // rollback.
            ec.getTransaction().commit(beganTransaction);
            transactionFinished = true;
            return result;
        } catch (Exception e) {
            // Also covers a rollback at the error-result step that threw: transactionFinished is
            // still false there, so rollback is tried again here.
            if (!transactionFinished) {
                try {
                    ec.getTransaction().rollback(beganTransaction, logMessage, e);
                    transactionFinished = true;
                } catch (Exception rollbackError) {
                    // A failed rollback is logged and swallowed, so the caller still gets the
                    // original error map.
                    logger.error("Failed to rollback transaction after " + logMessage, rollbackError);
                }
            }
            logger.error(logMessage, e);
            // getMessage may be null, giving text such as "Error creating product: null".
            return error("INTERNAL_ERROR", logMessage + ": " + e.getMessage());
        } finally {
            // Safety net: never leave a transaction this method began open
            if (beganTransaction && !transactionFinished) {
                // Reached when the catch block's rollback failed, or when an Error, which the
                // catch does not handle, escapes; the Error still propagates after this.
                try {
                    ec.getTransaction().rollback(beganTransaction,
                            logMessage + " returned before transaction completion", null);
                } catch (Exception rollbackError) {
                    logger.error("Failed to close transaction after " + logMessage, rollbackError);
                }
            }
        }
    }

    private static boolean isErrorResult(Map<String, Object> result) {
        // Only a Boolean TRUE counts; a string "true" or a null result leads to a commit.
        return result != null && Boolean.TRUE.equals(result.get("error"));
    }

    private static Map<String, Object> error(String errorCode, String message) {
        // The map is immutable; Map.of rejects null values, but the message here is a
        // concatenation and never null.
        return Map.of("error", true, "errorCode", errorCode, "errorMessage", message);
    }

    /**
     * run declares no checked exceptions, so the super calls wrapped in it can only fail with
     * unchecked ones.
     */
    @FunctionalInterface
    private interface ProductWriteOperation {
        Map<String, Object> run();
    }
}

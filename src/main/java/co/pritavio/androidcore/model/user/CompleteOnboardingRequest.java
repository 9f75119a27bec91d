/*
 * Declares no fields, so an instance carries no data of its own.
 */
package co.pritavio.androidcore.model.user;

public class CompleteOnboardingRequest {
}

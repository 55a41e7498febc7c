/*
 * Loads the class named by CredentialsProviderClass by reflection, checks that it implements
 * AwsCredentialsProvider, and calls its public constructor with one String parameter per
 * comma-separated argument. Each failure on the way (a missing parameter, an unknown class, a
 * wrong type, no matching constructor, or an exception thrown by the constructor) surfaces as
 * IllegalArgumentException naming the class.
 */
package com.amazon.athena.jdbc.authentication;

import com.amazon.athena.jdbc.configuration.ConnectionParameter;
import com.amazon.athena.jdbc.configuration.ConnectionParameters;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * A provider class of the user's, named by CredentialsProviderClass, built through its public
 * constructor that takes as many Strings as CredentialsProviderArguments gives (comma separated).
 */
public class CustomCredentialsProviderFactory implements CredentialsProviderFactory {
  public static final ConnectionParameter<String> CREDENTIALS_PROVIDER_CLASS_PARAMETER =
      ConnectionParameter.<String>builder().name("CredentialsProviderClass").build();
  public static final ConnectionParameter<String> CREDENTIALS_PROVIDER_ARGUMENTS_PARAMETER =
      ConnectionParameter.<String>builder().name("CredentialsProviderArguments").build();

  @Override
  public String name() {
    return "Custom";
  }

  @Override
  public AwsCredentialsProvider create(Map<ConnectionParameter<?>, String> parameters) {
    ConnectionParameters.checkIfPresentAndThrow(
        Collections.singletonList(CREDENTIALS_PROVIDER_CLASS_PARAMETER), parameters);
    String className = CREDENTIALS_PROVIDER_CLASS_PARAMETER.findValue(parameters).get();
    // The limit of -1 keeps trailing empty fields, and each field is trimmed, so "a, b," gives
    // three arguments "a", "b" and "" and needs a three-String constructor. With no arguments
    // parameter, the no-argument constructor is used.
    Object[] arguments = CREDENTIALS_PROVIDER_ARGUMENTS_PARAMETER.findValue(parameters)
        .map(value -> Arrays.stream(value.split(",", -1)).map(String::trim).toArray())
        .orElse(new Object[0]);
    Class<?> type;
    try {
      // Class.forName(String) loads through this class's own class loader, so the provider class
      // must be visible to it.
      type = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(String.format("Credentials provider class %s not found", className), e);
    }
    if (!AwsCredentialsProvider.class.isAssignableFrom(type)) {
      throw new IllegalArgumentException(String.format("%s does not implement %s", className,
          AwsCredentialsProvider.class.getName()));
    }
    // getConstructor matches exact parameter types, so every slot is String.class.
    Class<?>[] argumentTypes = new Class<?>[arguments.length];
    Arrays.fill(argumentTypes, String.class);
    try {
      return (AwsCredentialsProvider) type.getConstructor(argumentTypes).newInstance(arguments);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(String.format("%s has no public constructor taking %d String argument(s)",
          className, arguments.length), e);
    } catch (InvocationTargetException e) {
      // Unwraps the constructor's own exception, so the message and the cause show the provider's
      // error rather than the reflection wrapper.
      throw new IllegalArgumentException(String.format("Could not create %s: %s", className,
          e.getCause().getMessage()), e.getCause());
    } catch (ReflectiveOperationException e) {
      // Other reflective failures, such as an abstract class or an inaccessible constructor.
      throw new IllegalArgumentException(String.format("Could not create %s: %s", className, e.getMessage()), e);
    }
  }

  @Override
  public Collection<ConnectionParameter<?>> connectionParameters() {
    return Arrays.asList(CREDENTIALS_PROVIDER_CLASS_PARAMETER, CREDENTIALS_PROVIDER_ARGUMENTS_PARAMETER);
  }
}

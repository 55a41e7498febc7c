package com.amazon.athena.jdbc.authentication.oidc;

import com.amazon.athena.logging.AthenaLogger;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;
import software.amazon.awssdk.utils.StringUtils;

/**
 * Validates JWT tokens by checking the token's signing
 * algorithm header, claims, and expiration time.
 */
public class JwtTokenValidator {
    private static final AthenaLogger logger = AthenaLogger.of(JwtTokenValidator.class);

    // 5 minutes
    private static final int CLOCK_SKEW_TOLERANCE = 5 * 60;

    // 1 day.
    private static final int OLD_TOKEN_TOLERANCE = 24 * 60 * 60;

    private final OpenIdConnectWellKnownConfigurationService openIdConnectWellKnownConfigurationService;
    private final String clientId;

    /**
     * Exception thrown when JWT token validation fails due to an issue with the token's content or structure.
     */
    private static class JwtValidationException extends Exception {
        /**
         * Constructs a new JwtValidationException with the specified detail message.
         *
         * @param message the detail message which is saved for later retrieval by the getMessage() method.
         */
        public JwtValidationException(String message) {
            super(message);
        }
    }

    /**
     * Constructs a JwtTokenValidator.
     *
     * @param clientId         The client ID for the OIDC client.
     * @param openIdConnectWellKnownConfigurationService The OpenIdConnectWellKnownConfigurationService.
     */
    public JwtTokenValidator(String clientId, OpenIdConnectWellKnownConfigurationService openIdConnectWellKnownConfigurationService) {
        this.openIdConnectWellKnownConfigurationService = openIdConnectWellKnownConfigurationService;
        this.clientId = clientId;
    }

    /**
     * Verifies the JWT token by parsing its parts (header, payload, signature) and validating the claims.
     *
     * @param token The JWT token to verify.
     * @return true if the token is valid, false otherwise.
     */
    public boolean verifyToken(String token) {
        try {
            // split drops trailing empty strings, so "a.b." gives two parts and is rejected. The
            // third part is counted but never decoded.
            String[] chunks = token.split("\\.");
            if (chunks.length != 3) {
                logger.warn(
                        "web identity token had {} parts, expected exactly three.",
                        chunks.length);
                return false;
            }

            String header = chunks[0];
            String payload = chunks[1];
            JsonNode headerJson = decodeToJsonNode(header);
            JsonNode claims = decodeToJsonNode(payload);

            return verifySigned(headerJson)
                    && verifyClaims(claims);
        } catch (JwtValidationException | NumberFormatException e) {
            logger.warn("web identity token verification failed.", e);
            return false;
        }
    }

    /**
     * Decodes a Base64-encoded string to a JsonNode.
     *
     * @param encodedString The Base64-encoded string.
     * @return The decoded JsonNode.
     * @throws JwtValidationException If the decoding fails.
     */
    private JsonNode decodeToJsonNode(String encodedString) throws JwtValidationException {
        try {
            // The URL-safe decoder rejects '+' and '/' and does not require '=' padding.
            byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedString);
            String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);
            return JsonNodeParser.create().parse(decodedString);
        } catch (IllegalArgumentException | UncheckedIOException ex) {
            throw new JwtValidationException("Unable to decode the token " + ex.getMessage());
        }
    }

    /**
     * Checks that the token header declares a signing algorithm other than "none".
     *
     * @param header The decoded header of the JWT token.
     * @return true if the token declares a signing algorithm.
     * @throws JwtValidationException If the algorithm header is missing, empty or "none".
     */
    private boolean verifySigned(JsonNode header) throws JwtValidationException {
        Optional<String> algHeaderField = extractStringField(header, "alg");
        // Comparison ignores case, so "NONE" is rejected too; an empty alg counts as missing.
        if (algHeaderField.isEmpty() || algHeaderField.get().equalsIgnoreCase("none")) {
            logger.warn("web identity token verification failed, no algorithm header found.");
            throw new JwtValidationException("Unable to verify if token is signed");
        }

        return true;
    }

    /**
     * Verifies the claims of the JWT token, including audience, expiration, issued at and not before time.
     *
     * @param claims The claims of the JWT token as a JsonNode.
     * @return true if the claims are valid.
     * @throws JwtValidationException If a required claim is missing or a claim is invalid.
     */
    private boolean verifyClaims(JsonNode claims) throws JwtValidationException {
        String audience = extractStringField(claims, "aud").orElseThrow(() -> new JwtValidationException("Missing audience claim"));
        long expirationTime = extractLongField(claims, "exp").orElseThrow(() -> new JwtValidationException("Missing expiration claim"));
        long issuedAt = extractLongField(claims, "iat").orElseThrow(() -> new JwtValidationException("Missing issued at claim"));
        // -1 marks nbf as absent; a token that carries nbf = -1 is treated the same way.
        long nbf = extractLongField(claims, "nbf").orElse(-1L);

        // aud must equal clientId exactly, case included.
        if (!clientId.equals(audience)) {
            logger.warn("web identity token audience verification failed");
            throw new JwtValidationException("web identity token audience verification failed");
        }

        // No skew tolerance here: a token is rejected from the first instant after exp.
        if (Instant.now().isAfter(Instant.ofEpochSecond(expirationTime))) {
            logger.warn("web identity token has already expired");
            throw new JwtValidationException("web identity token has already expired");
        }


        // iat must lie within [now - 86400 s, now + 300 s]; with now = 1,000,000 that is 913,600
        // to 1,000,300.
        Instant issuedInstant = Instant.ofEpochSecond(issuedAt);
        if (issuedInstant.isAfter(Instant.now().plusSeconds(CLOCK_SKEW_TOLERANCE)) ||
                issuedInstant.isBefore(Instant.now().minusSeconds(OLD_TOKEN_TOLERANCE))) {
            logger.warn("web identity token issued at time is either too old or in future");
            throw new JwtValidationException("web identity token issued at time is either too old or in future");
        }

        if (nbf != -1 && Instant.now().isBefore(Instant.ofEpochSecond(nbf))) {
            logger.warn("web identity token not yet valid");
            throw new JwtValidationException("web identity token not yet valid");
        }
        return true;
    }

    /**
     * Extracts a string field from a JsonNode.
     *
     * @param jsonNode The JsonNode to extract the field from.
     * @param fieldName The name of the field to extract.
     * @return An Optional containing the field value if present and not empty, otherwise an empty Optional.
     */
    private static Optional<String> extractStringField(JsonNode jsonNode, String fieldName) {
        // An empty string counts as missing, so a caller's orElseThrow fires for it.
        return jsonNode.field(fieldName)
                .map(JsonNode::text)
                .filter(text -> !StringUtils.isEmpty(text));
    }

    /**
     * Extracts a numeric (long) field from a JsonNode.
     *
     * @param jsonNode The JsonNode to extract the field from.
     * @param fieldName The name of the field to extract.
     * @return An Optional containing the field value as a Long if present, otherwise an empty Optional.
     */
    private static Optional<Long> extractLongField(JsonNode jsonNode, String fieldName) {
        // A value such as 1.7E9 or 12.5 throws NumberFormatException, which verifyToken turns into
        // false.
        return jsonNode.field(fieldName)
                .map(node -> Long.parseLong(node.text()));
    }
}

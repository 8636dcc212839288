/*
 * Stand-in for the command-line framework's client interface (org.swift.common.cli), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.common.cli;

/**
 * A command-line client: the exceptions its actions throw and the exit codes it ends with.
 */
public interface CliClient {

    /**
     * Runs the client for the given command-line arguments.
     *
     * @param args command-line arguments
     * @return exit code of the run
     */
    ExitCode doWork(String[] args);

    /**
     * Process exit codes: 0 on success, a distinct non-zero code for each kind of failure.
     */
    enum ExitCode {
        SUCCESS(0), CLIENT_ERROR(1), PARAMETER_ERROR(2), REMOTE_ERROR(3);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        /**
         * @return numeric process exit status
         */
        public int value() {
            return value;
        }
    }

    /**
     * An error found by the client itself.
     */
    class ClientException extends Exception {
        public ClientException(String message) {
            super(message);
        }
    }

    /**
     * A missing or wrong parameter.
     */
    class ParameterClientException extends ClientException {
        public ParameterClientException(String message) {
            super(message);
        }
    }

    /**
     * An action the client does not know.
     */
    class InvalidActionClientException extends ParameterClientException {
        public InvalidActionClientException(String message) {
            super(message);
        }
    }

    /**
     * An error answered by the remote server.
     */
    class RemoteRestException extends Exception {
        public RemoteRestException(String message) {
            super(message);
        }
    }

    /**
     * The remote server does not have the requested resource (404).
     */
    class RemoteResourceNotFoundException extends RemoteRestException {
        public RemoteResourceNotFoundException(String message) {
            super(message);
        }
    }
}

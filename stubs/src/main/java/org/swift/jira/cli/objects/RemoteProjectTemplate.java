/*
 * Stand-in for the Jira command-line client's project template object (org.swift.jira.cli.objects),
 * which no registry serves. The project only names the type, so it holds nothing.
 */
package org.swift.jira.cli.objects;

/**
 * A Jira project template.
 */
public class RemoteProjectTemplate {
}

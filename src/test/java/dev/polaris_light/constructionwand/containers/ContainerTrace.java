// Test fake of Construction Wand's record of the containers one wand use has drawn from.
package dev.polaris_light.constructionwand.containers;

/**
 * Holds no state; an instance is only passed through the handler calls.
 */
public class ContainerTrace {
}

/*
 * Maps a neutral mass to an isotope envelope; callers must handle null.
 */
package umich.ms.ims.isodistr.api;

public interface ISpectrumTemplateProvider {
    /** The template for a neutral mass, or null outside the provider's mass range. */
    ISpectrumTemplate forMass(double mass);
}

/*
 * Keeps the identity provider's registry of service providers and hands SAML response building and
 * logout to injected collaborators. The setters must run before init, which bootstraps OpenSAML,
 * initializes the shared parser pool and reads the JSON registry file. That file maps each entity
 * id to its cached metadata file and metadata URL, and every entry becomes a file-backed HTTP
 * metadata provider in the caching metadata manager. Registering fetches and caches metadata, then
 * saves the whole registry back to disk. Unregistering removes the provider from the manager and
 * rewrites the registry file.
 */
package com.belbeno.saml;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.belbeno.saml.idp.IdpMetadata;
import com.belbeno.saml.idp.IdpSamlResponseBuilder;
import com.belbeno.saml.idp.SpInitiatedSingleLogout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.metadata.provider.FileBackedHTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;

public class IdpService {

  private static final Logger LOGGER = LoggerFactory.getLogger(IdpService.class);
  /**
   * Key under which an entry stores the canonical path of its cached metadata file.
   */
  private static final String FILE_NAME = "fileName";
  /**
   * Key under which an entry stores the URL that metadata is fetched from.
   */
  private static final String META_URL = "metaurl";
  private CachingMetadataManager spMetadataManager;
  private IdpMetadata idpMetadata;
  private SpInitiatedSingleLogout idpLogout;
  private IdpSamlResponseBuilder idpSamlResponseBuilder;
  private File spRegistryFile;
  /**
   * Maps entity id to a map of the FILE_NAME and META_URL values; it is null until init runs.
   */
  private Map<String, Map<String, String>> spRegistry;
  /**
   * One pool is shared by every metadata provider this class creates, and init initializes it
   * before any provider is built.
   */
  private StaticBasicParserPool parserPool = new StaticBasicParserPool();

  /**
   * load the service provider registry.
   *
   * @throws ConfigurationException
   * @throws XMLParserException
   * @throws JsonIOException
   * @throws JsonSyntaxException
   * @throws FileNotFoundException
   * @throws MetadataProviderException
   */
  public void init()
      throws ConfigurationException, XMLParserException, JsonIOException, JsonSyntaxException,
      FileNotFoundException, MetadataProviderException {
    // OpenSAML must be bootstrapped before the parser pool is used or any metadata is parsed, so
    // this runs first.
    DefaultBootstrap.bootstrap();
    SamlUtil.init();
    parserPool.initialize();
    // With no registry file the registry starts empty; the file is first written when a provider
    // is registered.
    if (spRegistryFile.exists()) {
      loadServiceProviders();
    } else {
      spRegistry = new HashMap<>();
    }
  }

  public void setIdpMetadata(IdpMetadata idpMetadata) {
    this.idpMetadata = idpMetadata;
  }

  public void setSpMetadataManager(CachingMetadataManager spMetadataManager) {
    this.spMetadataManager = spMetadataManager;
  }

  public void setSpRegistryFile(File spRegistryFile) {
    this.spRegistryFile = spRegistryFile;
  }

  public void setIdpLogout(SpInitiatedSingleLogout idpLogout) {
    this.idpLogout = idpLogout;
  }

  public void setIdpSamlResponseBuilder(IdpSamlResponseBuilder idpSamlResponseBuilder) {
    this.idpSamlResponseBuilder = idpSamlResponseBuilder;
  }

  public IdpMetadata getIdpMetadata() {
    return idpMetadata;
  }

  /**
   * find the first registered service provider.
   *
   * @return the first registered service provider.
   * @throws MetadataProviderException
   */
  public String getFirstRegisteredSpEntityId() throws MetadataProviderException {
    // "First" follows the order of the manager's available providers; null is returned when there
    // are none.
    List<ExtendedMetadataDelegate> providers = spMetadataManager.getAvailableProviders();
    if (providers.isEmpty()) {
      return null;
    }
    return SamlUtil.extractEntityId(providers.get(0).getMetadata());
  }

  /**
   * execute an idp logout.
   *
   * @param request the current request.
   * @param response the generated response
   * @param principal the user subject principal.
   * @param session the user session.
   */
  public void executeIdpLogout(HttpServletRequest request, HttpServletResponse response,
      Principal principal, HttpSession session) throws Exception {
    idpLogout.logout(session, principal, request, response);
  }

  /**
   * build a SAML response.
   *
   * @param spEntityId the service provider id.
   * @param session the current session.
   * @param principal the user principal.
   * @param attributes the provider attributes.
   * @return the built SAML response.
   */
  public String buildIdpSamlResponse(String spEntityId,
      HttpSession session,
      Principal principal,
      Map<String, String> attributes) throws Exception {
    // Fails fast with a NullPointerException naming the missing argument, before the builder is
    // called.
    Objects.requireNonNull(spEntityId, "A given sp entity id must be given.");
    Objects.requireNonNull(session, "A session must be given.");
    Objects.requireNonNull(principal, "A principal must be given.");
    Objects.requireNonNull(attributes, "Attributes must be given.");
    return idpSamlResponseBuilder.buildSAMLResponse(spEntityId, session, principal, attributes);
  }

  /**
   * get a service provider assertion consumer url.
   *
   * @param spEntityId the service provider id.
   * @return the url.
   * @throws MetadataProviderException
   */
  public String getAssertionConsumerUrl(String spEntityId) throws MetadataProviderException {
    Objects.requireNonNull(spEntityId, "A given sp entity id must be given.");
    return idpSamlResponseBuilder.getAssertionConsumerUrl(spEntityId);
  }

  /**
   * register a service provider and keep the service provider metadata on the file system
   * associated with the given alias.
   *
   * @param spAlias the service provider alias.
   * @param spMetadataUrl the service provider metadata url.
   * @return the service provider entity id
   * @throws MetadataProviderException
   * @throws IOException
   */
  public String registerServiceProvider(String spAlias, String spMetadataUrl)
      throws MetadataProviderException, IOException {
    // The relative name resolves against the process working directory, which is also what the
    // canonical form of "" gives for baseDir.
    File mdFile = new File(spAlias + ".sp");
    File baseDir = new File("").getCanonicalFile();
    // Canonicalizing first makes aliases such as "../x" resolve outside the working directory and
    // get rejected, while "sub/x" still passes.
    if (!mdFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
      throw new IllegalArgumentException(
          "The alias " + spAlias + " does not name a file in " + baseDir);
    }
    if (Files.exists(mdFile.toPath())) {
      LOGGER.info("A pre-existing file exists {} for alias {}...will be overwriting it.", mdFile,
          spAlias);
    }
    String entityId = null;
    FileBackedHTTPMetadataProvider fileBackedHTTPMetadataProvider = null;
    try {
      fileBackedHTTPMetadataProvider =
          new FileBackedHTTPMetadataProvider(spMetadataUrl, 3 * 60 * 1000, mdFile.getCanonicalPath());
      fileBackedHTTPMetadataProvider.setParserPool(parserPool);
      // Together with the next setting, this makes initialize throw on unreachable or invalid
      // metadata, which sends control to the rollback below.
      fileBackedHTTPMetadataProvider.setFailFastInitialization(true);
      fileBackedHTTPMetadataProvider.setRequireValidMetadata(true);
      fileBackedHTTPMetadataProvider.initialize();
      entityId = SamlUtil.extractEntityId(fileBackedHTTPMetadataProvider.getMetadata());
      if (entityId == null) {
        throw new RuntimeException("The entity id cannot be extracted from " + spMetadataUrl);
      }
      // The entry is created before the provider is added so that the catch block can remove it if
      // a later step fails.
      spRegistry.put(entityId, new HashMap<>());

      ExtendedMetadataDelegate provider =
          new ExtendedMetadataDelegate(fileBackedHTTPMetadataProvider);
      provider.setMetadataTrustCheck(false);
      spMetadataManager.addMetadataProvider(provider);
      spRegistry.get(entityId).put(FILE_NAME, mdFile.getCanonicalPath());
      spRegistry.get(entityId).put(META_URL, spMetadataUrl);
      Gson gson = new Gson();
      // The whole registry is serialized each time, not just the new entry.
      String json = gson.toJson(spRegistry);
      // The temp file is created in the registry file's own directory, so the atomic move stays on
      // one file system and the file is replaced in a single step.
      File temp = File.createTempFile("spregistry", ".tmp",
          spRegistryFile.getAbsoluteFile().getParentFile());
      try (FileWriter fw = new FileWriter(temp)) {
        fw.write(json);
      }
      Files.move(temp.toPath(), spRegistryFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
      return entityId;
    } catch (Exception e) {
      // Rollback undoes each step that may have completed: the registry entry, the manager's
      // provider and the cached metadata file.
      if (entityId != null) {
        spRegistry.remove(entityId);
      }
      if (fileBackedHTTPMetadataProvider != null) {
        spMetadataManager.removeMetadataProvider(fileBackedHTTPMetadataProvider);
      }
      // This deletes the metadata file even when it existed before this call, as warned above.
      Files.deleteIfExists(mdFile.toPath());
      throw e;
    }
  }

  /**
   * unregister a service provider.
   *
   * @param spEntityId the service provider id
   * @throws MetadataProviderException
   * @throws IOException
   */
  public void unRegisterServiceProvider(String spEntityId)
      throws MetadataProviderException, IOException {
    // The provider is found by asking each one for the entity descriptor, so a provider for an
    // unregistered id is still removed.
    MetadataProvider provider = getServiceProvider(spEntityId);
    if (provider != null) {
      spMetadataManager.removeMetadataProvider(provider);
    }
    // The file is rewritten only when the registry actually held the id. The write goes straight
    // to the file rather than through a temp file.
    if (spRegistry.remove(spEntityId) != null) {
      Gson gson = new Gson();
      String json = gson.toJson(spRegistry);
      try (FileWriter fw = new FileWriter(spRegistryFile)) {
        fw.write(json);
      }
    }
  }

  private MetadataProvider getServiceProvider(String spEntityId) throws MetadataProviderException {
    // Returns the first provider in manager order that resolves the id; null when none does.
    for (MetadataProvider provider : spMetadataManager.getProviders()) {
      if (provider.getEntityDescriptor(spEntityId) != null) {
        return provider;
      }
    }
    return null;
  }

  private void loadServiceProviders() throws JsonIOException, FileNotFoundException {
    Gson gson = new Gson();
    try (FileReader reader = new FileReader(spRegistryFile)) {
      // Gson is given the raw Map type, so the nested maps are read as plain JSON objects and
      // their values are read back as strings.
      spRegistry = gson.fromJson(reader, Map.class);
    } catch (FileNotFoundException e) {
      throw e;
    } catch (IOException e) {
      throw new JsonIOException(e);
    }
    // Each entry is rebuilt on its own, so one unreachable or invalid entry does not stop the rest
    // from loading.
    for (Map.Entry<String, Map<String, String>> spEntry : spRegistry.entrySet()) {
      try {
        Map<String, String> values = spEntry.getValue();
        String fileName = values.get(FILE_NAME);
        String metaUrl = values.get(META_URL);
        FileBackedHTTPMetadataProvider fileBackedHTTPMetadataProvider =
            new FileBackedHTTPMetadataProvider(metaUrl, 3 * 60 * 1000, fileName);
        fileBackedHTTPMetadataProvider.setParserPool(parserPool);
        fileBackedHTTPMetadataProvider.setFailFastInitialization(true);
        fileBackedHTTPMetadataProvider.setRequireValidMetadata(true);
        fileBackedHTTPMetadataProvider.initialize();

        ExtendedMetadataDelegate provider =
            new ExtendedMetadataDelegate(fileBackedHTTPMetadataProvider);
        provider.setMetadataTrustCheck(false);
        spMetadataManager.addMetadataProvider(provider);
      } catch (Exception e) {
        // A failed entry is only logged and stays in spRegistry, so it is written back the next
        // time the registry is saved.
        LOGGER.error("Unable to load service provider {}. Remove entry from {}", spEntry.getKey(),
            spRegistryFile);
      }
    }
  }
}

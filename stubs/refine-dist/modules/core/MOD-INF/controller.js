/*
 * Stand-in for Refine's core module controller: registers, with Refine's own classes,
 * the commands to make, list, read and delete a project, and the CSV/TSV importer.
 */
var refine = Packages.com.google.refine;

function init() {
  var commands = {
    "get-csrf-token": new refine.commands.GetCSRFTokenCommand(),
    "create-project-from-upload": new refine.commands.project.CreateProjectCommand(),
    "get-all-project-metadata": new refine.commands.workspace.GetAllProjectMetadataCommand(),
    "get-rows": new refine.commands.row.GetRowsCommand(),
    "delete-project": new refine.commands.project.DeleteProjectCommand()
  };
  for (var name in commands) {
    refine.RefineServlet.registerCommand(module, name, commands[name]);
  }

  var importing = refine.importing.ImportingManager;
  importing.registerFormat("text", "Text files");
  importing.registerFormat("text/line-based/*sv", "CSV / TSV / separator-based files",
      "SeparatorBasedParserUI", new refine.importers.SeparatorBasedImporter());
  importing.registerExtension(".csv", "text/line-based/*sv");
  importing.registerExtension(".tsv", "text/line-based/*sv");
}

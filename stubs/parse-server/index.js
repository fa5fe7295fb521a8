// Backend stand-in for the app: parse-server on PostgreSQL with PostGIS, mounted on /parse.
// Every setting comes from an environment variable, with the default the app's settings expect.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const env = process.env;
const port = Number(env.PORT || 1337);

async function main() {
  const server = new ParseServer({
    databaseURI: env.DATABASE_URI || 'postgres://yak:yak@localhost:5432/yak',
    appId: env.APP_ID || 'yak',
    masterKey: env.MASTER_KEY || 'yak-master-key',
    serverURL: env.SERVER_URL || `http://localhost:${port}/parse`,
    cloud: env.CLOUD_CODE || path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    allowClientClassCreation: true,
    fileUpload: { enableForPublic: true },
    directAccess: false,
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, () => console.log(`parse-server listening on ${port}`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
